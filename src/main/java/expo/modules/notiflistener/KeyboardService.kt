package expo.modules.notiflistener

import android.content.ClipboardManager
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.inputmethodservice.InputMethodService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView

class KeyboardService : InputMethodService() {

    companion object {
        /**
         * Companion fields belong to the class, not the instance. They outlive any single service
         * instance and are shared by all of them.
         */
        private var engine: PinyinEngine? = null
        private var mail: WordEngine? = null
    }

    private lateinit var root: LinearLayout
    private lateinit var panelBox: LinearLayout
    private lateinit var stripBox: FrameLayout
    private lateinit var barBox: LinearLayout
    private lateinit var barScroll: HorizontalScrollView
    private lateinit var keysBox: LinearLayout
    internal val main = Handler(Looper.getMainLooper())

    private var clipListener: ClipboardManager.OnPrimaryClipChangedListener? = null
    private var pkg = ""   // 當前目標程式（onStartInputView 設）

    private var kbLang = "zh"      // 選定鍵盤語系，預設 zh
    private var zhuyin = false     // 注音模式
    private var simp = false       // 簡體候選
    private var koJamo = ""        // 韓文組字中的字母
    private var page = "abc"
    private var secret = false
    private var emailField = false
    private var shift = false
    private var capsLock = false        // 固定大寫
    private var dark = false
    private var composing = ""
    private var cands = listOf<PinyinEngine.Cand>()
    private var picking = false
    private var multiLine = true
    private var strip = ""
    private var outText = ""
    private var outSrc = ""
    private var clipZh = ""
    private var clipLang = ""
    private var msg = ""
    private var lastTranslated = ""
    private var expanded = false
    internal var levelDot: TextView? = null    // 聽寫時的音量指示點

    private var inputSeq = 0            // 每次開始輸入遞增
    internal var dictOn = false
    private var dictPending = false
    private var dictCommitted = ""
    var listenText = ""                 // 聽寫中的文字

    private var prevField = ""
    private var enSugg = listOf<String>()   // 英文建議字
    private val outTask = Runnable { translateOut(false) }

    override fun onCreateInputView(): View {
        // Night mode is read only when the view is created, so colors do not follow a theme change
        // until the view is rebuilt.
        dark = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(cBg)
        }
        panelBox = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(10), dp(8), dp(10), dp(6))
        }
        root.addView(panelBox, LinearLayout.LayoutParams(-1, -2))
        stripBox = FrameLayout(this)
        root.addView(stripBox, LinearLayout.LayoutParams(-1, dp(40)))
        barBox = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(4), 0, dp(4), 0)
        }
        barScroll = HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false
            addView(barBox)
        }
        root.addView(barScroll, LinearLayout.LayoutParams(-1, dp(46)))
        keysBox = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(3), 0, dp(3), dp(4))
        }
        root.addView(keysBox)
        // 底部讓出導覽列高度，最多 64dp
        root.setOnApplyWindowInsetsListener { v, insets ->
            val bottom = if (Build.VERSION.SDK_INT >= 30) insets.getInsets(WindowInsets.Type.navigationBars()).bottom
            else insets.systemWindowInsetBottom
            // The bottom inset is capped at 64dp. At density 3, a 144px bar (48dp) is kept, while
            // a 240px bar (80dp) becomes 192px.
            v.setPadding(0, 0, 0, minOf(bottom, dp(64)))
            insets
        }
        loadTerms()
        drawAll()
        return root
    }

    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        pkg = info?.packageName ?: ""
        // Cleared so that moving to a new, empty field is not mistaken for a send.
        prevField = ""
        inputSeq++
        composing = ""
        cands = emptyList()
        picking = false
        engine?.resetChain()
        // A null EditorInfo is treated as inputType 0, which gives neither a text, number nor
        // phone class.
        val cls = (info?.inputType ?: 0) and InputType.TYPE_MASK_CLASS
        val variation = (info?.inputType ?: 0) and InputType.TYPE_MASK_VARIATION
        // 密碼欄位
        secret = cls == InputType.TYPE_CLASS_TEXT && (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
                variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD) ||
                cls == InputType.TYPE_CLASS_NUMBER && variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD
        multiLine = ((info?.inputType ?: 0) and InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0
        zhuyin = method(this) == "zhuyin"
        simp = simplified(this)
        engine?.simplified = simp
        engine?.fuzzy = fuzzy(this)
        emailField = cls == InputType.TYPE_CLASS_TEXT && (variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS ||
                variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS)
        // 帳密、網址、數字、電話欄位一律用英文鍵盤
        val anyLang = !secret && !emailField && variation != 16 &&
                cls != InputType.TYPE_CLASS_NUMBER && cls != InputType.TYPE_CLASS_PHONE
        val list = kbLangs(this)
        var s = "en"
        if (anyLang) {
            val saved = prefs().getString("kb_lang", null)
            if (saved == null) {
                // With no saved choice, the zh preference (default true) picks zh; otherwise the
                // keyboard stays on en.
                if (prefs().getBoolean("zh", true)) s = "zh"
            } else {
                s = saved
            }
            // A saved or default language missing from the enabled list falls back to its first
            // entry, so kbLangs must never return an empty list.
            if (!list.contains(s)) s = list[0]
        }
        kbLang = s
        koJamo = ""
        loadLangEngines()
        // Non-secret number and phone fields open on the sym page. Numeric passwords stay on abc.
        page = if (!secret && (cls == InputType.TYPE_CLASS_NUMBER || cls == InputType.TYPE_CLASS_PHONE)) "sym" else "abc"
        shift = false
        capsLock = false
        enSugg = emptyList()
        expanded = false
        // The clip strip survives moving to another field and every other strip is cleared. A
        // password field clears it too, further down.
        if (strip != "clip") strip = ""
        val manager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // onStartInputView can run again for a new field without onFinishInputView in between, so
        // the old listener is dropped first. Otherwise listeners pile up and checkClip fires once
        // per leftover listener.
        clipListener?.let { manager.removePrimaryClipChangedListener(it) }
        clipListener = null
        if (!secret) {
            // The clipboard callback only posts checkClip(true) to the main looper, because
            // checkClip ends up redrawing views. The first call below passes false and runs in
            // place.
            val listener = ClipboardManager.OnPrimaryClipChangedListener { main.post { checkClip(true) } }
            manager.addPrimaryClipChangedListener(listener)
            clipListener = listener
            checkClip(false)
        } else {
            strip = ""
        }
        // onStartInputView can arrive before onCreateInputView has built the views. In that case
        // drawing waits for onCreateInputView.
        if (::root.isInitialized) {
            drawAll()
            relayoutKb()
        }
    }

    private fun relayoutKb() {
        // Posting defers the inset and layout refresh until after the current pass, so the bottom
        // padding is recomputed for the new window.
        root.post {
            root.requestApplyInsets()
            root.requestLayout()
        }
    }

    override fun onWindowShown() {
        super.onWindowShown()
        if (::root.isInitialized) {
            drawAll()
            relayoutKb()
        }
    }

    override fun onFinishInputView(finishingInput: Boolean) {
        super.onFinishInputView(finishingInput)
        flushKo()
        // 電子郵件欄位離開時記住填過的地址
        if (emailField && !secret) {
            fieldText().trim().takeIf { Regex("""^[^@\s]+@[^@\s]+\.[^@\s]+$""").matches(it) }?.let { mail?.learn(it) }
        }
        // Dictation is ended when the field closes, so speech is not committed into the next
        // field.
        if (dictOn) endDictNow()
        dictPending = false
        clipListener?.let {
            (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).removePrimaryClipChangedListener(it)
        }
        clipListener = null
    }

    override fun onUpdateSelection(oss: Int, ose: Int, nss: Int, nse: Int, cs: Int, ce: Int) {
        super.onUpdateSelection(oss, ose, nss, nse, cs, ce)
        // A composing span of -1/-1 means the editor no longer holds a composing region. Any
        // buffered Korean jamo are then stale, so they are dropped rather than merged into the
        // next key.
        if (koJamo.isNotEmpty() && cs == -1 && ce == -1) {
            koJamo = ""
            enSugg = emptyList()
            if (::barBox.isInitialized) drawBar()
        }
        // Send detection and auto translation only run while nothing is being composed and the
        // field is not a password.
        if (composing.isEmpty() && koJamo.isEmpty() && !secret) watchSend()
        if (composing.isEmpty() && koJamo.isEmpty() && !secret && autoApp()) scheduleOut()
    }

    // 欄位被清空視為已送出：送出的是中文就關掉此程式的自動翻譯
    private fun watchSend() {
        val s = fieldText().trim()
        // A field that held at least 2 characters and is now empty counts as sent. A one-character
        // field being cleared never triggers this.
        if (s.isEmpty() && prevField.length >= 2 && autoApp()) {
            // If the sent text had Han characters and was not foreign, auto translation is
            // switched off for this package. Otherwise only the send time is stored under
            // auto_t_<pkg>.
            if (hasHan(prevField) && !foreign(prevField)) {
                prefs().edit().putBoolean("auto_$pkg", false).apply()
                main.removeCallbacks(outTask)
                strip = "msg"
                msg = "\u76f4\u63a5\u9001\u4e2d\u6587,\u81ea\u52d5\u7ffb\u8b6f\u5148\u95dc\u4e86;\u8981\u7ffb\u518d\u6309\u300c\u8b6f\u300d"
                if (::root.isInitialized) drawStrip()
            } else {
                prefs().edit().putLong("auto_t_$pkg", System.currentTimeMillis()).apply()
            }
        }
        // Updated on every selection change, so the next emptiness check compares against the most
        // recent text.
        prevField = s
    }

    private fun drawAll() {
        if (!::root.isInitialized) return
        drawPanel()
        drawStrip()
        drawBar()
        drawKeys()
    }

    private fun chipView(t: String, accent: Boolean, onClick: () -> Unit): TextView {
        val view = tv(t, 12f, if (accent) cAccent else cInk, accent)
        view.gravity = Gravity.CENTER
        view.setPadding(dp(10), 0, dp(10), 0)
        view.background = if (accent) rect(cAccentBg, 13, Color.parseColor(if (dark) "#5A3530" else "#F3C9C0"))
        else rect(cKey, 13)
        view.setOnClickListener {
            tap(view)
            onClick()
        }
        return view
    }

    internal fun drawStrip() {
        stripBox.removeAllViews()
        // The strip is hidden when empty or in a password field. It is still cleared first, so
        // stale views never remain.
        stripBox.visibility = if (strip.isEmpty() || secret) View.GONE else View.VISIBLE
        if (strip.isEmpty()) return
        if (secret) return
        val row = LinearLayout(this)
        row.gravity = Gravity.CENTER_VERTICAL
        row.setPadding(dp(8), 0, dp(6), 0)
        row.background = rect(cKey, 0)
        stripBox.addView(row, FrameLayout.LayoutParams(-1, -1))

        fun body(text: String, color: Int = cInk, onClick: (() -> Unit)? = null) {
            val v = tv(text, 13f, color)
            v.maxLines = 1
            v.ellipsize = TextUtils.TruncateAt.END
            v.setPadding(dp(8), 0, dp(6), 0)
            if (onClick != null) v.setOnClickListener {
                tap(v)
                onClick()
            }
            row.addView(v, LinearLayout.LayoutParams(0, -2, 1f))
        }

        fun action(label: String, onClick: () -> Unit) {
            val v = tv(label, 12f, cAccent, true)
            v.setPadding(dp(8), 0, dp(8), 0)
            v.setOnClickListener {
                tap(v)
                onClick()
            }
            row.addView(v)
        }

        fun close() {
            val v = tv("\u2715", 14f, cMuted)
            v.setPadding(dp(8), 0, dp(4), 0)
            v.setOnClickListener {
                tap(v)
                strip = ""
                drawStrip()
            }
            row.addView(v)
        }

        when (strip) {
            "listen" -> {
                val dot = tv("\u25cf", 14f, cAccent, true)
                dot.alpha = 0.45f
                dot.setPadding(dp(2), 0, dp(4), 0)
                // Each redraw replaces the level indicator, so volume updates always reach the dot
                // currently on screen.
                levelDot = dot
                row.addView(dot)
                row.addView(tv("\u8aaa\u8a71\u4e2d\u30fb" + voiceLangName(), 12f, cAccent, true))
                val shown = listenText.ifEmpty {
                    if (dictCommitted.isEmpty()) "\u8acb\u8aaa\u8a71\u2026" else "\u7e7c\u7e8c\u8aaa\u2026"
                }
                val text = tv(shown, 13f, if (listenText.isEmpty()) cMuted else cInk)
                text.maxLines = 1
                // Ellipsizing at the start keeps the newest spoken words visible as the text
                // grows.
                text.ellipsize = TextUtils.TruncateAt.START
                text.setPadding(dp(8), 0, dp(6), 0)
                row.addView(text, LinearLayout.LayoutParams(0, -2, 1f))
                action("\u9ede\u4e00\u4e0b\u7d50\u675f") { stopDict(true) }
                close()
            }
            "msg" -> {
                body(msg, cMuted) {
                    strip = ""
                    drawStrip()
                }
                close()
            }
            "out" -> {
                row.addView(chipView("\u8b6f\u30fb" + lang(), true) {
                    strip = "langs"
                    drawStrip()
                }, LinearLayout.LayoutParams(-2, dp(26)))
                body(outText, onClick = {
                    expanded = !expanded
                    drawPanel()
                })
                action("\u63db\u6389") { replaceAll(outText) }
                close()
            }
            "busy" -> body(msg, cMuted)
            "clip" -> {
                val tag = if (clipLang.isNotEmpty()) "\u30fb" + clipLang else ""
                row.addView(chipView("\u5c0d\u65b9" + tag, true) {
                    expanded = !expanded
                    drawPanel()
                }, LinearLayout.LayoutParams(-2, dp(26)))
                body(clipZh.ifEmpty { "\u7ffb\u8b6f\u4e2d\u2026" }, onClick = {
                    expanded = !expanded
                    drawPanel()
                })
                action(if (expanded) "\u6536\u8d77" else "\u56de\u8986") {
                    expanded = !expanded
                    drawPanel()
                    drawStrip()
                }
                close()
            }
            "langs" -> {
                val scroll = HorizontalScrollView(this)
                scroll.isHorizontalScrollBarEnabled = false
                val list = LinearLayout(this)
                for (l in LANGS) {
                    val chip = chipView(l, l == lang()) {
                        setLang(l)
                        strip = ""
                        // Clearing lastTranslated forces the same source to be translated again in
                        // the newly chosen language.
                        lastTranslated = ""
                        drawStrip()
                        drawBar()
                        if (outSrc.isNotEmpty()) translateOut(true)
                    }
                    val params = LinearLayout.LayoutParams(-2, dp(28))
                    params.setMargins(dp(3), 0, dp(3), 0)
                    list.addView(chip, params)
                }
                scroll.addView(list)
                row.addView(scroll, LinearLayout.LayoutParams(0, -2, 1f))
                close()
            }
        }
    }

}
