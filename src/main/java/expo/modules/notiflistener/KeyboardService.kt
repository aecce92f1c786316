package expo.modules.notiflistener

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.StateListDrawable
import android.inputmethodservice.InputMethodService
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowInsets
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.ExtractedTextRequest
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class KeyboardService : InputMethodService() {

    companion object {
        /**
         * Companion fields belong to the class, not the instance. They outlive any single service
         * instance and are shared by all of them.
         */
        /**
         * Shared by every instance of the service; it may be null, so callers reach it with ?.
         */
        private var engine: PinyinEngine? = null
        /** email 聯想。 */
        private var mail: WordEngine? = null
        /** 英文單字聯想。 */
        private var en: WordEngine? = null
        // 韩文单字建议引擎,所有实例共用
        private var koEng: WordEngine? = null
        private var jaEng: JapaneseEngine? = null

        val TONES = listOf("正式", "客氣", "輕鬆", "幽默", "高情商", "暖心")

        // 雙鍵盤循環可加入的語言池
        val ALL_KB = listOf("zh", "en", "ko", "ja")

        fun clearLearned(ctx: Context) = PinyinEngine.clearLearned(ctx)
        fun autoTranslate(ctx: Context): Boolean =
            ctx.getSharedPreferences("valrito_kb", Context.MODE_PRIVATE).getBoolean("kb_auto_tr", false)

        fun setAutoTranslate(ctx: Context, on: Boolean) {
            ctx.getSharedPreferences("valrito_kb", Context.MODE_PRIVATE).edit().putBoolean("kb_auto_tr", on).apply()
        }

        // 語音辨識停頓多久自動定案。
        fun voiceSilence(ctx: Context): Int =
            ctx.getSharedPreferences("valrito_kb", Context.MODE_PRIVATE).getInt("voice_silence_ms", 2500)

        fun setVoiceSilence(ctx: Context, ms: Int) {
            // Stored value is clamped, e.g. 15000 is saved as 10000 and -5 as 0.
            ctx.getSharedPreferences("valrito_kb", Context.MODE_PRIVATE).edit().putInt("voice_silence_ms", ms.coerceIn(0, 10000)).apply()
        }
        fun setFuzzy(ctx: Context, on: Boolean) {
            ctx.getSharedPreferences("valrito_kb", Context.MODE_PRIVATE).edit().putBoolean("pinyin_fuzzy", on).apply()
            // The live engine is updated only if one already exists.
            engine?.fuzzy = on
        }
        fun setAuth(ctx: Context, token: String, base: String) {
            val sp = ctx.getSharedPreferences("valrito_kb", Context.MODE_PRIVATE)
            sp.edit().putString("token", token).putString("base", base).apply()
        }

        fun setMethod(ctx: Context, m: String) {
            ctx.getSharedPreferences("valrito_kb", Context.MODE_PRIVATE).edit().putString("method", m).apply()
        }

        fun method(ctx: Context): String {
            val sp = ctx.getSharedPreferences("valrito_kb", Context.MODE_PRIVATE)
            // A stored choice always wins, so the locale default is computed and saved only once.
            sp.getString("method", null)?.let { return it }
            // 第一次打開:沒有拼音學習檔的台灣手機預設注音,其它一律拼音。用過就記住。
            val def = if (!File(ctx.filesDir, "pinyin_user.tsv").exists() && Locale.getDefault().country == "TW")
                "zhuyin" else "pinyin"
            sp.edit().putString("method", def).apply()
            return def
        }

        // 雙鍵盤模式下要輪流切換哪幾種語言,存 csv。
        fun kbLangs(ctx: Context): List<String> {
            val sp = ctx.getSharedPreferences("valrito_kb", Context.MODE_PRIVATE)
            // Unknown codes are dropped; if nothing valid remains, this falls back to zh and en.
            val l = (sp.getString("kb_langs", "zh,en") ?: "zh,en").split(",").filter { it in ALL_KB }
            return if (l.isEmpty()) listOf("zh", "en") else l
        }

        fun setKbLangs(ctx: Context, l: List<String>) {
            val sp = ctx.getSharedPreferences("valrito_kb", Context.MODE_PRIVATE)
            // Filtering may save an empty string, which kbLangs reads back as the default.
            sp.edit().putString("kb_langs", l.filter { it in ALL_KB }.joinToString(",")).apply()
        }

        fun simplified(ctx: Context): Boolean =
            ctx.getSharedPreferences("valrito_kb", Context.MODE_PRIVATE).getBoolean("zh_simp", false)

        // 模糊音預設關。
        fun fuzzy(ctx: Context): Boolean =
            ctx.getSharedPreferences("valrito_kb", Context.MODE_PRIVATE).getBoolean("pinyin_fuzzy", false)

        // 本輸入法是否已在系統中啟用。
        fun enabled(ctx: Context): Boolean {
            val imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            return imm.enabledInputMethodList.any { it.packageName == ctx.packageName }
        }
        // 對方的語言:伺服器認出的語言也用這些名字
        val LANGS = listOf("英文", "日文", "韓文", "越南文", "泰文", "印尼文", "法文", "西班牙文")
    }

    private lateinit var root: LinearLayout
    private lateinit var panelBox: LinearLayout
    private lateinit var stripBox: FrameLayout
    // Row views redrawn in place as state changes.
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
    // Smart strip: "out" = outgoing translation, "clip" = reply suggestions for a copied message.
    // 工具列状态:out=整段翻成外语 clip=翻剪贴簿 listen=听写中 busy=等翻译中 msg=提示
    private var strip = ""
    private var outText = ""
    private var outSrc = ""
    private var clipZh = ""
    private var clipLang = ""
    private var msg = ""
    private var lastTranslated = ""
    // 译文/剪贴簿面板展开
    private var expanded = false
    internal var levelDot: TextView? = null    // 聽寫時的音量指示點

    private var inputSeq = 0            // 每次開始輸入遞增
    internal var dictOn = false
    // 辨识在「说完一句」时已跑翻译,这旗标="翻译可以开了"
    private var dictPending = false
    private var dictCommitted = ""
    var listenText = ""                 // 聽寫中的文字

    private var prevField = ""
    // Word suggestions for the en / ko layouts.
    /** 英文 / email / 韓文聯想候選。 */
    private var enSugg = listOf<String>()   // 英文建議字
    // 打字停一下后自动翻译
    // Typing or dictation that began after it was scheduled is left alone.
    private val outTask = Runnable { if (composing.isEmpty() && koJamo.isEmpty() && !dictOn) translateOut(false) }

  private var outBack = ""           // what the other side will read (back-translation)
  private var clipReplies = JSONArray()
  private var clipSrc = ""           // copied source text, re-translated when the tone changes
    // -- Emoji panel state --
    private var emojiCat = -1                   // -1 = recent, else index into Emojis.cats
    // ---- shift ----
    private var lastShift = 0L
    // ---- 拼音 ----
  private var candSeq = 0
  private var candsFor = ""
  private val worker: ExecutorService = Executors.newSingleThreadExecutor()
  /** 目前語言的轉換引擎（日文用 jaEng，其餘用 engine）。 */
  private fun conv(): Converter? = if (kbLang == "ja") jaEng else engine

    // ---- 多語系 ----
  /** 常見 email domain。 */
  private val DOMAINS = listOf(
    "gmail.com", "naver.com", "", "outlook.com",
    "hotmail.com", "icloud.com", "daum.net", "mailhost.example",
    "", "", "",
  )
    private var cleanSeq = 0
    private var dictSeq = 0
    var dictStopping = false
    var fails = 0             // 连续几次辨识失败
    var lastVoiceAt = 0L      // 最近一次「有听到字」的时间
    var preferOffline = false // 没网路时改用离线辨识
    private var reqSeq = 0
    private var dictWantClean = false
    private var dictClean = ""
    // 听写中定时检查
    private val watchdog = object : Runnable {
        // Re-posts itself every 400 ms while dictOn is true. The loop ends by itself once dictOn
        // turns false.
        override fun run() {
            if (!dictOn) return
            main.postDelayed(this, 400)
        }
    }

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
        root.addView(panelBox, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        stripBox = FrameLayout(this)
        root.addView(stripBox, LinearLayout.LayoutParams(MATCH_PARENT, dp(40)))
        barBox = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(4), 0, dp(4), 0)
        }
        barScroll = HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false
            addView(barBox)
        }
        root.addView(barScroll, LinearLayout.LayoutParams(MATCH_PARENT, dp(46)))
        keysBox = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(3), 0, dp(3), dp(4))
        }
        root.addView(keysBox)
        // 底部讓出導覽列高度，最多 64dp
        root.setOnApplyWindowInsetsListener { v, insets ->
            val bottom = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) insets.getInsets(WindowInsets.Type.navigationBars()).bottom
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
        val anyLang = !secret && !emailField && variation != InputType.TYPE_TEXT_VARIATION_URI &&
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
        stripBox.addView(row, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        fun body(text: String, color: Int = cInk, onClick: (() -> Unit)? = null) {
            val v = tv(text, 13f, color)
            v.maxLines = 1
            v.ellipsize = TextUtils.TruncateAt.END
            v.setPadding(dp(8), 0, dp(6), 0)
            if (onClick != null) v.setOnClickListener {
                tap(v)
                onClick()
            }
            row.addView(v, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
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
                // While listening, ✕ ends dictation.
                if (strip == "listen") { endDictNow(); return@setOnClickListener }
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
                row.addView(text, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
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
                }, LinearLayout.LayoutParams(WRAP_CONTENT, dp(26)))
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
                    drawStrip()
                }, LinearLayout.LayoutParams(WRAP_CONTENT, dp(26)))
                body(clipZh.ifEmpty { "\u7ffb\u8b6f\u4e2d\u2026" }, onClick = {
                    expanded = !expanded
                    drawPanel()
                    drawStrip()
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
                    val params = LinearLayout.LayoutParams(WRAP_CONTENT, dp(28))
                    params.setMargins(dp(3), 0, dp(3), 0)
                    list.addView(chip, params)
                }
                scroll.addView(list)
                row.addView(scroll, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                close()
            }
        }
    }

  // ── Strip (smart actions) ───────────────────────────────────────────
  // Single-line text filling the rest of the strip row; clickable when onClick is given.
  private fun body(row: LinearLayout, t: String, color: Int = cInk, onClick: (() -> Unit)? = null) {
    val v = tv(t, 13f, color)
    v.maxLines = 1
    v.ellipsize = TextUtils.TruncateAt.END
    v.setPadding(dp(8), 0, dp(6), 0)
    if (onClick != null) v.setOnClickListener { onClick() }
    // Width 0 with weight 1 makes the text take whatever width the other strip views leave, so
    // long text ellipsizes instead of pushing the buttons off.
    row.addView(v, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
  }

  // Accent pill button in the strip row.
  private fun action(row: LinearLayout, t: String, onClick: () -> Unit) {
    val v = tv(t, 13f, cAccent, true)
    v.gravity = Gravity.CENTER
    v.setPadding(dp(10), 0, dp(10), 0)
    v.background = keyBg(cAccentBg, cKeyDown)
    v.setOnClickListener {
      tap(v)
      onClick()
    }
    row.addView(v, LinearLayout.LayoutParams(WRAP_CONTENT, dp(30)))
  }

  // ✕ button: ends dictation while listening, otherwise closes the strip and its panel.
  private fun close(row: LinearLayout) {
    val v = tv("✕", 14f, cMuted)
    v.gravity = Gravity.CENTER
    v.setOnClickListener {
      // While listening, ✕ only ends dictation and returns; strip, expanded and the panel are left
      // for that path to update.
      if (strip == "listen") {
        endDictNow()
        return@setOnClickListener
      }
      // Clearing expanded too keeps the panel from reopening the next time a strip is shown.
      strip = ""
      expanded = false
      drawPanel()
      drawStrip()
      drawBar()
    }
    row.addView(v, LinearLayout.LayoutParams(dp(34), dp(34)))
  }

  // Expanded panel under the strip: full translation or reply cards, plus the tone row.
  private fun drawPanel() {
    fun add(v: View) {
      panelBox.addView(v, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { setMargins(0, 0, 0, dp(6)) })
    }

    // Every redraw starts from an empty box, so repeated calls never stack duplicate views.
    panelBox.removeAllViews()
    // The panel shows only for the "out" and "clip" strips, and never while secret is set; every
    // other case falls through to GONE.
    if (expanded && (strip == "out" || strip == "clip") && !secret) {
      panelBox.visibility = View.VISIBLE
      panelBox.background = rect(cKey, 0)
      if (strip == "out") {
        add(tv(outText, 15f, cInk, true).apply { setLineSpacing(0f, 1.15f) })
        if (outBack.isNotEmpty()) {
          add(tv("對方會讀到:" + outBack, 12f, cMuted).apply { setLineSpacing(0f, 1.15f) })
        }
      } else {
        add(tv(clipZh, 14f, cInk).apply { setLineSpacing(0f, 1.15f) })
        val replyScroll = HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false }
        val replies = LinearLayout(this)
        for (i in 0 until clipReplies.length()) {
          // Entries that are not JSON objects are skipped, so a malformed reply list still renders
          // the rest.
          val reply = clipReplies.optJSONObject(i) ?: continue
          val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = keyBg(cBg, cKeyDown)
            setPadding(dp(10), dp(6), dp(10), dp(6))
          }
          card.addView(tv(reply.optString("zh"), 13f, cInk, true).apply {
            maxWidth = dp(180)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
          })
          card.addView(tv(reply.optString("out"), 11f, cMuted).apply {
            maxWidth = dp(180)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            setPadding(0, dp(3), 0, 0)
          })
          card.setOnClickListener {
            tap(card)
            // outSrc is set before the text is replaced so that 記住翻法 later pairs the picked
            // reply's Chinese with its translation.
            outSrc = reply.optString("zh")
            replaceAll(reply.optString("out"))
          }
          replies.addView(card, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { setMargins(0, 0, dp(6), 0) })
        }
        replyScroll.addView(replies)
        add(replyScroll)
      }

      val tones = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
      tones.addView(tv(if (strip == "clip") "回覆語氣" else "語氣", 12f, cMuted).apply {
        setPadding(0, 0, dp(6), 0)
      })
      for (t in TONES) {
        // The chip equal to tone() is drawn as selected.
        tones.addView(chipView(t, t == tone()) {
          // The tone is saved first, so the re-translation below can pick up the new value.
          prefs().edit().putString("tone", t).apply()
          // For "clip", clipSrc (the original copied text) is re-translated rather than the
          // Chinese shown in the panel.
          if (strip == "clip") translateClip(clipSrc) else translateOut(true)
        }, LinearLayout.LayoutParams(WRAP_CONTENT, dp(26)).apply { setMargins(dp(2), 0, dp(2), 0) })
      }
      if (strip == "out") {
        val learnBtn = tv("記住翻法", 12f, cAccent, true)
        learnBtn.setPadding(dp(12), 0, dp(6), 0)
        learnBtn.setOnClickListener {
          tap(learnBtn)
          learn(outSrc, outText)
        }
        tones.addView(learnBtn)
        if (autoTranslate(this)) {
          val autoBtn = tv(
            if (autoApp()) "✓ 這個 App 自動翻" else "這個 App 自動翻",
            12f,
            if (autoApp()) cAccent else cMuted
          )
          autoBtn.setPadding(dp(8), 0, 0, 0)
          autoBtn.setOnClickListener {
            tap(autoBtn)
            setAutoApp(!autoApp())
            // Redrawn at once so the ✓ label and colour follow the new setting.
            drawPanel()
          }
          tones.addView(autoBtn)
        }
      }
      val toneScroll = HorizontalScrollView(this).apply {
        isHorizontalScrollBarEnabled = false
        addView(tones)
      }
      add(toneScroll)
      // Returning here skips the GONE below, which applies only when the panel has nothing to
      // show.
      return
    }
    panelBox.visibility = View.GONE
  }

  // Top bar: conversion candidates, en/ko suggestions, or the tool buttons.
  private fun drawBar() {
    fun tool(t: String, on: Boolean = false, onClick: () -> Unit): TextView {
      val v = tv(t, 14f, if (on) cAccent else cInk, on)
      v.gravity = Gravity.CENTER
      v.setPadding(dp(12), 0, dp(12), 0)
      v.background = keyBg(cBg, cKeyDown)
      v.setOnClickListener {
        tap(v)
        // Any tool tap ends an active dictation before its own action runs.
        if (dictOn) endDictNow()
        onClick()
      }
      return v
    }

    barBox.removeAllViews()
    barScroll.visibility = if (secret) View.GONE else View.VISIBLE
    // In secret mode the whole bar row is hidden and nothing is built.
    if (secret) return

    // While composing, the bar shows only candidates or the loading label, never the tool buttons.
    if (composing.isNotEmpty()) {
      val c = conv()
      if (c != null && c.ready) {
        cands.forEachIndexed { i, cand ->
          val v = tv(cand.text, 19f, cInk, i == 0)
          v.gravity = Gravity.CENTER
          v.setPadding(dp(12), 0, dp(12), 0)
          v.background = keyBg(cBg, cKeyDown)
          v.setOnClickListener {
            tap(v)
            pick(cand)
          }
          barBox.addView(v, LinearLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT))
        }
        // Scrolled back to the start so the first candidate is visible after the list changes.
        barScroll.scrollTo(0, 0)
        return
      }
      val v = tv("詞庫載入中…", 13f, cMuted)
      v.gravity = Gravity.CENTER
      v.setPadding(dp(10), 0, 0, 0)
      barBox.addView(v, LinearLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT))
      return
    }

    if ((kbLang == "en" || kbLang == "ko") && enSugg.isNotEmpty()) {
      enSugg.forEachIndexed { i, w ->
        val v = tv(w, 17f, cInk, i == 0)
        v.gravity = Gravity.CENTER
        v.setPadding(dp(14), 0, dp(14), 0)
        v.background = keyBg(cBg, cKeyDown)
        v.setOnClickListener {
          tap(v)
          if (kbLang == "ko") pickKo(w) else pickEn(w)
        }
        barBox.addView(v, LinearLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT))
      }
      barScroll.scrollTo(0, 0)
      return
    }

    barBox.addView(tool("譯", true) {
      setAutoApp(true)
      translateOut(true)
    }, LinearLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT))
    barBox.addView(tool(lang() + " ▾") {
      strip = "langs"
      drawStrip()
    }, LinearLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT))
    barBox.addView(tool("翻對方傳來的") {
      manualClip()
    }, LinearLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT))
    // The mic button works by press-and-hold; its click does nothing beyond the shared handling.
    val mic = tool(if (dictOn) "■ 結束" else "🎤 說話", dictOn) {}
    holdToTalk(mic)
    barBox.addView(mic, LinearLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT))
    if (chinese) {
      val method = tool(if (zhuyin) "注音" else "拼音") {
        zhuyin = !zhuyin
        setMethod(this, if (zhuyin) "zhuyin" else "pinyin")
        // The composing buffer is dropped because it was typed under the previous input method.
        composing = ""
        drawAll()
      }
      method.setTextColor(cMuted)
      barBox.addView(method, LinearLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT))
    }
    if (chinese) {
      barBox.addView(tool(if (simp) "简" else "繁", simp) {
        simp = !simp
        // The choice is saved and also pushed to the shared engine, if one exists, before
        // everything is redrawn.
        prefs().edit().putBoolean("zh_simp", simp).apply()
        engine?.simplified = simp
        drawAll()
      }, LinearLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT))
    }
  }

    private fun key(
        label: String, weight: Float = 1f, fn: Boolean = false, textSize: Float = 22f, height: Int = 50,
        repeat: Boolean = false, onLongClick: (() -> Unit)? = null, onPress0: () -> Unit
    ): TextView {
        // pressing any keyboard key ends dictation
        val onPress: () -> Unit = { if (dictOn) endDictNow(); onPress0() }
        return tv(label, textSize, cInk).apply {
            gravity = Gravity.CENTER
            background = keyBg(if (fn) cFn else cKey, if (fn) cFnDown else cKeyDown).let {
                InsetDrawable(it, dp(2.5), dp(3.5), dp(2.5), dp(3.5))
            }
            // The extra 7dp covers the 3.5dp top and bottom insets. With height = 50 the row is 57dp
            // tall and the drawn key is 50dp.
            layoutParams = LinearLayout.LayoutParams(0, dp(height + 7), weight)
            // The spacers in row() read this tag back to forward presses. It must stay the wrapped
            // onPress so that presses from the row edge also end dictation.
            tag = onPress
            if (repeat) {
                var r: Runnable? = null
                setOnTouchListener { v, e ->
                    when (e.action) {
                        MotionEvent.ACTION_DOWN -> {
                            // A repeating key fires once on touch-down. It fires again after 420ms
                            // and then every 55ms until release. Held for one second, that is
                            // about 12 presses.
                            v.isPressed = true; tap(v); onPress()
                            val task = object : Runnable {
                                override fun run() { onPress(); main.postDelayed(this, 55) }
                            }
                            r = task; main.postDelayed(task, 420)
                        }
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                            // The runnable reposts itself, so only this removeCallbacks stops the
                            // repeat.
                            v.isPressed = false; r?.let { main.removeCallbacks(it) }
                        }
                    }
                    true
                }
            } else if (onLongClick != null) {
                // This is reset on every touch-down. It records whether the long action ran, so
                // the lift does not also send a normal press.
                var fired = false
                val lp = Runnable { fired = true; tap(this); onLongClick() }
                setOnTouchListener { v, e ->
                    when (e.action) {
                        // If the touch is held 450ms, onLongClick runs instead of onPress.
                        MotionEvent.ACTION_DOWN -> { v.isPressed = true; fired = false; tap(v); main.postDelayed(lp, 450) }
                        MotionEvent.ACTION_UP -> { v.isPressed = false; main.removeCallbacks(lp); if (!fired) onPress() }
                        // A cancelled touch sends neither the short nor the long action.
                        MotionEvent.ACTION_CANCEL -> { v.isPressed = false; main.removeCallbacks(lp) }
                    }
                    true
                }
            } else {
                // Keep the highlight alive while the finger drifts *outside* this key, and only commit
                // if the touch lifts within a margin around the key.
                val slop = dp(12)
                setOnTouchListener { v, e ->
                    when (e.action) {
                        MotionEvent.ACTION_DOWN -> { v.isPressed = true; tap(v) }
                        MotionEvent.ACTION_UP -> {
                            v.isPressed = false
                            // Touch coordinates are relative to the key and can be negative. A
                            // lift up to 12dp beyond any edge still counts.
                            val inBounds = e.x > -slop && e.x < v.width + slop &&
                                e.y > -slop && e.y < v.height + slop
                            if (inBounds) onPress()
                        }
                        MotionEvent.ACTION_CANCEL -> v.isPressed = false
                    }
                    true
                }
            }
        }
    }

    private fun row(vararg keys: View, padSide: Float = 0f): LinearLayout = LinearLayout(this).apply {
        // Edge spacers are transparent touch targets that forward to the nearest key, so slop
        // near the row's left/right wall still types instead of flashing a lone highlight.
        if (padSide > 0f) addView(edgeSpacer(this, keys.first()), LinearLayout.LayoutParams(0, MATCH_PARENT, padSide))
        keys.forEach { addView(it) }
        if (padSide > 0f) addView(edgeSpacer(this, keys.last()), LinearLayout.LayoutParams(0, MATCH_PARENT, padSide))
    }

    private fun edgeSpacer(parent: LinearLayout, target: View): View = View(parent.context).apply {
        val onPress = target.tag as? (() -> Unit)
        setOnTouchListener { v, e ->
            when (e.action) {
                MotionEvent.ACTION_DOWN -> { target.isPressed = true; tap(target) }
                MotionEvent.ACTION_UP -> {
                    target.isPressed = false
                    // The spacer commits only when the lift is inside its own bounds, with no
                    // extra margin.
                    if (onPress != null && e.x in 0f..v.width.toFloat() && e.y in 0f..v.height.toFloat()) onPress()
                }
                MotionEvent.ACTION_CANCEL -> target.isPressed = false
            }
            true
        }
    }

    /**
     * Recents are stored as one space-separated string. Empty tokens are dropped, so a missing or
     * blank value gives an empty list.
     */
    private fun recent(): List<String> =
        (prefs().getString("emoji_recent", "") ?: "").split(" ").filter { it.isNotEmpty() }

    private fun drawEmoji() {
        // With no recents yet, the recent tab shows the first 32 emoji of the first category
        // instead of an empty board.
        val cur: List<String> = if (emojiCat < 0) recent().ifEmpty { Emojis.cats[0].second.take(32) }
                                else Emojis.cats[emojiCat].second

        // 8-col x N-row emoji board
        keysBox.addView(ScrollView(this).apply {
            isVerticalScrollBarEnabled = false
            addView(LinearLayout(this@KeyboardService).apply {
                orientation = LinearLayout.VERTICAL; setPadding(dp(4), dp(2), dp(4), dp(2))
                // The last chunk may hold fewer than 8 emoji. It is padded with blank cells so the
                // columns stay the same width as the rows above.
                cur.chunked(8).forEach { chunk ->
                    addView(LinearLayout(this@KeyboardService).apply {
                        (0 until 8).forEach { c ->
                            val e = chunk.getOrNull(c)
                            addView(tv(e ?: "", 26f, cInk).apply {
                                gravity = Gravity.CENTER
                                // Blank padding cells get no background or touch handling.
                                if (e != null) {
                                    background = keyBg(0, cKeyDown)
                                    setOnTouchListener { v, ev ->
                                        when (ev.action) {
                                            MotionEvent.ACTION_DOWN -> { v.isPressed = true; tap(v) }
                                            MotionEvent.ACTION_UP -> { v.isPressed = false
                                                // An emoji is committed only when the lift is inside
                                                // the cell, so drags that scroll the board type
                                                // nothing.
                                                if (ev.x in 0f..v.width.toFloat() && ev.y in 0f..v.height.toFloat()) typeEmoji(e) }
                                            MotionEvent.ACTION_CANCEL -> v.isPressed = false
                                        }
                                        // leave moves unconsumed so the board can scroll
                                        ev.action != MotionEvent.ACTION_MOVE
                                    }
                                }
                            }, LinearLayout.LayoutParams(0, dp(48), 1f))
                        }
                    })
                }
            })
        }, LinearLayout.LayoutParams(MATCH_PARENT, dp(222)))

        keysBox.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(key(langKeyLabel(), 1.4f, true, 14f, 42) { page = "abc"; drawKeys() })
            LinearLayout(this@KeyboardService).apply {
                gravity = Gravity.CENTER_VERTICAL
                val cats: List<Pair<Int, String>> =
                    listOf(-1 to "\uD83D\uDD58") + Emojis.cats.mapIndexed { i, c -> i to c.first }
                cats.forEach { (idx, ico) ->
                    addView(tv(ico, 19f, cInk).apply {
                        gravity = Gravity.CENTER
                        background = if (idx == emojiCat) rect(cKey, 8) else null
                        alpha = if (idx == emojiCat) 1f else 0.6f
                        setOnClickListener { tap(it); emojiCat = idx; drawKeys() }
                    }, LinearLayout.LayoutParams(dp(38), dp(38)))
                }
            }.let { addView(HorizontalScrollView(this@KeyboardService).apply { isHorizontalScrollBarEnabled = false; addView(it) },
                LinearLayout.LayoutParams(0, dp(46), 6f)) }
            addView(key("\u232B", 1.4f, true, 18f, 42, repeat = true) { backspace() })
        })
    }

    private fun typeEmoji(e: String) {
        // Emoji cells are not built through key(), so dictation has to be ended here.
        if (dictOn) endDictNow()
        commit(e)
        // The emoji moves to the front, any older copy is removed, and the list is capped at 40.
        // For example, with "a b c" stored, typing "b" stores "b a c".
        prefs().edit().putString("emoji_recent", (listOf(e) + recent().filter { it != e }).take(40).joinToString(" ")).apply()
    }

    private fun drawKeys() {
        keysBox.removeAllViews()
        // emoji 面板
        if (page == "emoji" && !secret) {
            drawEmoji()
            return
        }
        // A factory rather than one view, because each row needs its own delete key and a View can
        // only have one parent.
        val del = { key("⌫", 1.5f, true, 18f, repeat = true) { backspace() } }
        // 注音鍵盤（只在中文 abc）
        if (page == "abc" && chinese && zhuyin && !secret) {
            val rows = listOf(
                listOf("ㄅ", "ㄉ", "ˇ", "ˋ", "ㄓ", "ˊ", "˙", "ㄚ", "ㄞ", "ㄢ", "ㄦ"),
                listOf("ㄆ", "ㄊ", "ㄍ", "ㄐ", "ㄔ", "ㄗ", "ㄧ", "ㄛ", "ㄟ", "ㄣ"),
                listOf("ㄇ", "ㄋ", "ㄎ", "ㄑ", "ㄕ", "ㄘ", "ㄨ", "ㄜ", "ㄠ", "ㄤ"),
                listOf("ㄈ", "ㄌ", "ㄏ", "ㄒ", "ㄖ", "ㄙ", "ㄩ", "ㄝ", "ㄡ", "ㄥ"),
            )
            keysBox.addView(row(*rows[0].map { zhuyinKey(it) }.toTypedArray()))
            keysBox.addView(row(*rows[1].map { zhuyinKey(it) }.toTypedArray(), padSide = 0.5f))
            keysBox.addView(row(*rows[2].map { zhuyinKey(it) }.toTypedArray(), padSide = 0.5f))
            keysBox.addView(row(*rows[3].map { zhuyinKey(it) }.toTypedArray(), del()))
            drawBottom()
            return
        }
        // 韓文鍵盤（ㅂㅈㄷㄱㅅ ㅛㅕㅑㅐㅔ ...，shift 出雙子音）
        if (page == "abc" && kbLang == "ko" && !secret) {
            keysBox.addView(row(*"1234567890".map { key(it.toString(), textSize = 18f, height = 44) { commit(it.toString()) } }.toTypedArray()))
            keysBox.addView(row(jamoKey("ㅂ", "ㅃ"), jamoKey("ㅈ", "ㅉ"), jamoKey("ㄷ", "ㄸ"), jamoKey("ㄱ", "ㄲ"), jamoKey("ㅅ", "ㅆ"), jamoKey("ㅛ"), jamoKey("ㅕ"), jamoKey("ㅑ"), jamoKey("ㅐ", "ㅒ"), jamoKey("ㅔ", "ㅖ")))
            keysBox.addView(row(*listOf("ㅁ", "ㄴ", "ㅇ", "ㄹ", "ㅎ", "ㅗ", "ㅓ", "ㅏ", "ㅣ").map { jamoKey(it) }.toTypedArray(), padSide = 0.5f))
            // Korean shift is a one-shot toggle with no caps lock or long press, and it also
            // clears any caps lock carried over from English.
            val sh = key(if (shift || capsLock) "⬆" else "⇧", 1.5f, true, 18f) { shift = !shift; capsLock = false; drawKeys() }
            keysBox.addView(row(sh, *listOf("ㅋ", "ㅌ", "ㅊ", "ㅍ", "ㅠ", "ㅜ", "ㅡ").map { jamoKey(it) }.toTypedArray(), del()))
            drawBottom()
            return
        }
        if (page == "abc") {
            // Shift only uppercases letters in English or on password fields; in Japanese, Korean
            // and Chinese the letters stay lowercase even while shift is set.
            val up = shift && (kbLang == "en" || secret) // 日/韓 mobile 無 shift，預設小寫
            keysBox.addView(row(*"1234567890".map { key(it.toString(), textSize = 18f, height = 44) { commit(it.toString()) } }.toTypedArray()))
            keysBox.addView(row(*"qwertyuiop".map { letterKey(up, it) }.toTypedArray()))
            keysBox.addView(row(*"asdfghjkl".map { letterKey(up, it) }.toTypedArray(), padSide = 0.5f))
            val third = "zxcvbnm".map { letterKey(up, it) }.toMutableList()
            // 日文：第三列最左放長音符「ー」（日文常用）
            if (kbLang == "ja" && !secret) third.add(0, key("ー", 1.5f, true, 18f) { typeLetter('-') })
            else if (chinese && !secret) third.add(0, key("'", 1.5f, true, 18f) {
                // 拼音輸入中 ' 當音節分隔；沒在輸入才打出引號
                if (composing.isNotEmpty()) typeLetter('\'') else commit("'")
            })
            else {
                val shiftKey = key(if (shift || capsLock) "⬆" else "⇧", 1.5f, true, 18f, onLongClick = {
                    // 長按直接大寫鎖定
                    shift = true; capsLock = true; drawKeys()
                }) {
                    // A second tap within 550 ms of an active shift turns on caps lock; e.g. taps
                    // at 0 ms and 400 ms lock, while 0 ms and 700 ms just toggle shift off. Any
                    // tap while locked clears both flags.
                    val now = System.currentTimeMillis()
                    if (capsLock) { capsLock = false; shift = false }
                    else if (shift && now - lastShift < 550) { capsLock = true }
                    else shift = !shift
                    lastShift = now; drawKeys()
                }
                // 大寫鎖定：鍵面反白，一眼看出
                if (capsLock) shiftKey.background = InsetDrawable(keyBg(cAccentBg, cFnDown),
                    dp(2.5), dp(3.5), dp(2.5), dp(3.5))
                third.add(0, shiftKey)
            }
            third.add(del())
            keysBox.addView(row(*third.toTypedArray()))
        } else if (page == "sym") {
            keysBox.addView(row(*"1234567890".map { key(it.toString(), textSize = 20f) { commit(it.toString()) } }.toTypedArray()))
            val sym = if (cjk) listOf("@", "#", "$", "%", "&", "-", "+", "（", "）") else listOf("@", "#", "$", "%", "&", "-", "+", "(", ")")
            keysBox.addView(row(*sym.map { key(it, textSize = 19f) { commit(it) } }.toTypedArray(), padSide = 0.5f))
            val third = (if (cjk) listOf("、", "：", "；", "？", "！", "「", "」") else listOf("*", "\"", "'", ":", ";", "!", "?"))
                .map { key(it, textSize = 19f) { commit(it) } }
            val tab = key("1/2", 1.5f, true, 14f) { page = "sym2"; drawKeys() }
            keysBox.addView(row(*(listOf(tab) + third + listOf(del())).toTypedArray()))
        } else {
            keysBox.addView(row(*listOf("[", "]", "{", "}", "#", "%", "^", "*", "+", "=").map { key(it, textSize = 19f) { commit(it) } }.toTypedArray()))
            keysBox.addView(row(*listOf("_", "\\", "|", "~", "<", ">", "€", "£", "¥").map { key(it, textSize = 19f) { commit(it) } }.toTypedArray(), padSide = 0.5f))
            val third = listOf("…", "·", "/", "『", "』", "《", "》").map { key(it, textSize = 19f) { commit(it) } }
            val tab = key("2/2", 1.5f, true, 14f) { page = "sym"; drawKeys() }
            keysBox.addView(row(*(listOf(tab) + third + listOf(del())).toTypedArray()))
        }
        drawBottom()
    }

    private fun drawBottom() {
        // 依 IME action 決定 enter 鍵的文字
        val opts = currentInputEditorInfo?.imeOptions ?: 0
        // IME_FLAG_NO_ENTER_ACTION:enter() 換行,鍵面也不標動作
        val action = if ((opts and EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) EditorInfo.IME_ACTION_NONE else opts and EditorInfo.IME_MASK_ACTION
        val enterLabel = when (action) {
            EditorInfo.IME_ACTION_GO -> "前往"
            EditorInfo.IME_ACTION_SEARCH -> "搜尋"
            EditorInfo.IME_ACTION_SEND -> "傳送"
            EditorInfo.IME_ACTION_NEXT -> "下一個"
            EditorInfo.IME_ACTION_DONE -> "完成"
            else -> if (multiLine) "⏎" else "完成"
        }
        val flip = key(if (page == "abc") "!#1" else langKeyLabel(), 1.4f, true, 14f) { page = if (page == "abc") "sym" else "abc"; drawKeys() }
        val enter = key(enterLabel, 1.6f, true, if (enterLabel == "⏎") 20f else 14f) { enter() }
        // Password fields get a reduced bottom row with no language or emoji key, and space is
        // committed directly without passing through space().
        if (secret) {
            val space = key("", 5f) { currentInputConnection?.commitText(" ", 1) }
            keysBox.addView(row(flip, space, enter))
            return
        }
        val switchKb = key("🌐", 1f, true, 17f, onLongClick = { switchKeyboard() }) { // 單擊切語言
            // Pending pinyin is committed before kbLang changes, so it is never carried into
            // another language.
            if (composing.isNotEmpty()) commitRaw()
            flushKo()
            val langs = kbLangs(this)
            // Cycles through the enabled languages; if kbLang is not among them, indexOf gives -1
            // and (−1 + 1) % size picks the first one.
            kbLang = langs[(langs.indexOf(kbLang) + 1) % langs.size]
            shift = false; capsLock = false; enSugg = emptyList()
            // Persisted under "kb_lang" so the next session keeps the chosen language.
            prefs().edit().putString("kb_lang", kbLang).apply()
            loadLangEngines() // 依語言備妥本機引擎
            drawAll()
        }
        // Opens on category 0 when there are no recent emoji, otherwise on -1.
        val emoji = key("😊", 1f, true, 18f) { if (composing.isNotEmpty()) commitRaw(); emojiCat = if (recent().isEmpty()) 0 else -1; page = "emoji"; drawKeys() }
        val comma = when (kbLang) { "zh" -> "，"; "ja" -> "、"; else -> "," }
        val commaKey = key(comma, 1f, textSize = 18f) { commit(comma) }
        val space = key(when (kbLang) {
            "en" -> "English"
            "ja" -> "日本語"; "ko" -> "한국어"
            else -> (if (zhuyin) "注音" else "拼音") + (if (simp) " (简)" else " (繁)") }, 2.6f, textSize = 13f) { space() }
            .apply { setTextColor(cMuted) }
        val periodKey = key(if (cjk) "。" else ".", 1f, textSize = 18f) { commit(if (cjk) "。" else ".") }
        keysBox.addView(row(flip, switchKb, emoji, commaKey, space, periodKey, enter))
    }

  /** 注音鍵。 */
  private fun zhuyinKey(s: String): TextView = key(s, textSize = 19f) { typeZhuyin(s) }

  /** 韓文字母鍵：Shift 時顯示並輸入 shifted。 */
  private fun jamoKey(s: String, shifted: String = s): TextView =
    key(if (shift) shifted else s, textSize = 20f) {
      typeJamo((if (shift) shifted else s)[0])
      if (shift && !capsLock) { shift = false; drawKeys() }
    }

  /** 英文字母鍵。 */
  private fun letterKey(upper: Boolean, c: Char): TextView =
    key(if (upper) c.uppercase() else c.toString()) { typeLetter(c) }

  private fun flushKo() {
    if (koJamo.isEmpty()) return
    val syl = Hangul.assemble(koJamo)
    currentInputConnection?.commitText(syl, 1)
    if (syl.length >= 2) koEng?.learn(syl)
    koJamo = ""
    if (enSugg.isNotEmpty()) {
      enSugg = emptyList()
      if (::barBox.isInitialized) drawBar()
    }
  }

  private fun enWord(): String {
    val ic = currentInputConnection ?: return ""
    val before = ic.getTextBeforeCursor(60, 0)?.toString() ?: return ""
    return Regex(if (emailField) """[A-Za-z0-9._%+\-@]+$""" else "[A-Za-z']+$").find(before)?.value ?: ""
  }

  private fun updateEn() {
    if (kbLang != "en" || secret) { if (enSugg.isNotEmpty() && kbLang != "ko") { enSugg = emptyList(); drawBar() }; return }
    val w = enWord()
    enSugg = if (w.isEmpty()) emptyList() else if (emailField) {
      // email：email 聯想 + 常用 domain 補完
      val head = mail?.suggest(w) ?: emptyList()
      val at = w.indexOf('@')
      val doms = if (at >= 0) {
        val pre = w.substring(0, at + 1)
        val typedDom = w.substring(at + 1).lowercase()
        DOMAINS.filter { it.startsWith(typedDom) && typedDom != it }
          .map { pre + it }
      } else emptyList()
      (head + doms).distinct().take(5)
    } else {
      en?.suggest(w)?.map { c ->
        var nc = c
        if (w.length > 1 && w.all { !it.isLetter() || it.isUpperCase() }) nc = nc.uppercase()
        else if (w[0].isUpperCase() && nc.isNotEmpty()) nc = nc[0].uppercase() + nc.substring(1)
        nc
      } ?: emptyList()
    }
    drawBar()
  }

  private fun learnEn() {
    if (kbLang != "en" || secret) return
    val w = enWord()
    if (emailField || '@' in w) return
    if (w.length >= 2) en?.learn(w)
    // 從游標前文字擷取 email 地址給 email 聯想學習
    val before = currentInputConnection?.getTextBeforeCursor(80, 0)?.toString() ?: return
    Regex("""[A-Za-z0-9._%+\-]+@[A-Za-z0-9.\-]+\.[A-Za-z]{2,}$""").find(before)?.value?.let { mail?.learn(it) }
  }

  private fun pickEn(w: String) {
    val ic = currentInputConnection ?: return
    val cur = enWord()
    ic.beginBatchEdit()
    ic.deleteSurroundingText(cur.length, 0)
    // email 補完上屏不加空白；單字聯想上屏帶一個空白。
    ic.commitText(if (emailField) w else "$w ", 1)
    ic.endBatchEdit()
    val freqEng = if (emailField) mail else en
    freqEng?.learn(w)
    enSugg = emptyList()
    if (shift && !capsLock) { shift = false; drawKeys() }
    drawBar()
  }

  private fun typeJamo(j: Char) {
    koJamo += j
    currentInputConnection?.setComposingText(Hangul.assemble(koJamo), 1)
    // 邊打邊出韓文聯想
    enSugg = koEng?.suggest(Hangul.assemble(koJamo)) ?: emptyList()
    drawBar()
  }

  private fun pickKo(w: String) { // 韓文候選：上屏並帶空白
    currentInputConnection?.commitText("$w ", 1)
    koEng?.learn(w)
    koJamo = ""; enSugg = emptyList(); drawBar()
  }

  /** 日韓引擎僅在綁定該語言時於背景執行緒載入。 */
  private fun loadLangEngines() {
    val langs = kbLangs(this)
    if ("ko" in langs && koEng == null) { koEng = WordEngine(applicationContext, "ko_words.txt", "ko") { Hangul.decompose(it) }; Thread { try { koEng?.load() } catch (_: Throwable) {} }.start() }
    if ("ja" in langs && jaEng == null) { jaEng = JapaneseEngine(applicationContext); Thread { try { jaEng?.load() } catch (_: Throwable) {} }.start() }
  }

  private fun langKeyLabel(): String = when (kbLang) {
    "en" -> "ABC"
    "ja" -> "あ"
    "ko" -> "한"
    else -> if (zhuyin) "注" else "拼"
  }

  private fun typeLetter(ch: Char) {
    if (kbLang == "ja" && !secret) {
      // 日文：羅馬字轉假名組字
      if (composing.length >= 40) return
      composing = Romaji.convert(composing + ch)
      updateComposing()
    } else if (!chinese || secret) {
      // 非中文或密碼欄：直接上字；單次大寫 / ⇪ 鎖定
      commit(if (shift) ch.uppercase() else ch.toString())
      if (shift && !capsLock) { shift = false; drawKeys() }
      updateEn()
    } else {
      // 中文：累積組字
      if (composing.length >= 40) return
      composing += ch
      updateComposing()
    }
  }

  /** 注音模式：逐鍵累積注音 buffer。 */
  private fun typeZhuyin(c: String) { if (composing.length >= 40) return; composing += c; updateComposing() }
  /** candidates 用的讀音（注音模式→轉拼音）。 */
  private fun reading(): String = if (zhuyin && chinese) PinyinEngine.zhuyinToPinyin(composing) else composing

  private fun updateComposing() {
    currentInputConnection?.setComposingText(composing, 1)
    // 候選計算搬到背景執行緒；只套用最新一次請求的結果。
    val mySeq = ++candSeq
    val r = reading()
    worker.execute {
      val res = try { conv()?.candidates(r) ?: emptyList() } catch (_: Throwable) { emptyList() }
      main.post {
        if (mySeq == candSeq) { cands = res; candsFor = r; drawBar() }
      }
    }
  }

  private fun fresh(): List<PinyinEngine.Cand> {
    val r = reading()
    if (candsFor != r) { cands = try { conv()?.candidates(r) ?: emptyList() } catch (_: Throwable) { emptyList() }; candsFor = r; candSeq++ }
    return cands
  }

  private fun pick(c: PinyinEngine.Cand) {
    val ic = currentInputConnection ?: return
    conv()?.learn(c, picking)
    val rest: String
    if (kbLang == "ja") {
      rest = Romaji.finish(composing).substring(minOf(c.len, Romaji.finish(composing).length))
    } else if (zhuyin) {
      val sylsAll = PinyinEngine.zhuyinSyllables(composing); rest = sylsAll.drop(c.key.split('\'').size).joinToString("")
    } else {
      val rem = composing.substring(minOf(c.len, composing.length))
      rest = rem.trimStart('\'')
    }
    ic.commitText(c.text, 1)
    if (rest.isEmpty()) {
      composing = ""; picking = false; conv()?.resetChain(); cands = emptyList(); drawBar()
    } else {
      composing = rest; picking = true; updateComposing()
    }
  }

  private fun commitRaw() {
    val ic = currentInputConnection ?: return
    if (composing.isNotEmpty()) {
      ic.commitText(if (kbLang == "ja") Romaji.finish(composing) else composing.replace("'", ""), 1)
      composing = ""; cands = emptyList(); drawBar()
    }
  }

  private fun commit(t: String) {
    flushKo()
    if (composing.isNotEmpty()) fresh().firstOrNull()?.let { pick(it) } ?: commitRaw()
    if (t.length == 1 && !t[0].isLetter() && t != "'") {
      learnEn()
      if (enSugg.isNotEmpty()) { enSugg = emptyList(); drawBar() }
    }
    currentInputConnection?.commitText(t, 1)
  }

    private fun backspace() {
        if (koJamo.isNotEmpty()) {
            // 韩文拼字中:退掉一个字母,继续组字/显示建议
            koJamo = koJamo.dropLast(1)
            // Redraw the shortened syllable. When no letters remain, the empty commit below ends
            // the composition.
            currentInputConnection?.setComposingText(Hangul.assemble(koJamo), 1)
            enSugg = if (koJamo.isEmpty()) {
                currentInputConnection?.commitText("", 1)
                emptyList()
            } else koEng?.suggest(Hangul.assemble(koJamo)) ?: emptyList()
            drawBar()
            return
        }
        if (composing.isNotEmpty()) {
            composing = composing.dropLast(1)
            // 打没了就直接清干净
            if (composing.isEmpty()) { currentInputConnection?.commitText("", 1); cands = emptyList(); drawBar() } else updateComposing()
        } else {
            sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL)
            // 非中文模式删字后更新英文建议
            if (!chinese && !secret) main.postDelayed({ updateEn() }, 30)
        }
    }

    private fun space() {
        if (koJamo.isNotEmpty()) { flushKo(); currentInputConnection?.commitText(" ", 1); return }
        // 有候选字:空白键=选第一个候选
        if (composing.isNotEmpty()) {
            // Space takes the first candidate. With no candidates the raw composing text is
            // committed as typed.
            val c = fresh().firstOrNull()
            if (c != null) pick(c) else commitRaw()
            return
        }
        learnEn() // 学打过的英文
        if (enSugg.isNotEmpty()) { enSugg = emptyList(); drawBar() } // 选过/放弃就收
        currentInputConnection?.commitText(" ", 1)
    }

    private fun enter() {
        flushKo() // 韓文半音節先收起來
        if (composing.isNotEmpty()) { commitRaw(); return }
        val ic = currentInputConnection ?: return
        val ei = currentInputEditorInfo
        val action = (ei?.imeOptions ?: 0) and EditorInfo.IME_MASK_ACTION
        // The editor's action (send, search, …) runs only if the field allows it and names a real
        // action. Otherwise Enter inserts a newline or sends a plain ENTER key.
        if (ei != null && (ei.imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION) == 0 &&
            action != EditorInfo.IME_ACTION_NONE && action != EditorInfo.IME_ACTION_UNSPECIFIED) {
            ic.performEditorAction(action); return
        }
        if (multiLine) ic.commitText("\n", 1) else sendDownUpKeyEvents(KeyEvent.KEYCODE_ENTER)
    }

    private fun switchKeyboard() {
        if (composing.isNotEmpty()) commitRaw()
        val m = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        m.showInputMethodPicker()
    }

    // 整个输入框的内容(读不到完整内容时取游标前+后,最长各 5000 字)
    private fun fieldText(): String {
        val ic = currentInputConnection ?: return ""
        // 优先读框的完整内容
        ic.getExtractedText(ExtractedTextRequest(), 0)?.text?.let { return it.toString() }
        // Fallback gives at most 5000 characters each side of the cursor, so up to 10000 in all.
        val before = ic.getTextBeforeCursor(5000, 0)?.toString() ?: ""
        return before + (ic.getTextAfterCursor(5000, 0)?.toString() ?: "")
    }

    // 整段换成译文:全选 → 贴进去
    private fun replaceAll(t: String) {
        val ic = currentInputConnection ?: return
        composing = ""; cands = emptyList()
        ic.beginBatchEdit()
        ic.finishComposingText()
        // -1 means the editor gave no extracted text. Selection then falls back to the
        // context-menu select-all. The batch edit makes select-then-commit reach the field as one
        // change.
        val len = ic.getExtractedText(ExtractedTextRequest(), 0)?.text?.length ?: -1
        if (len >= 0) ic.setSelection(0, len)
        else ic.performContextMenuAction(android.R.id.selectAll)
        ic.commitText(t, 1)
        ic.endBatchEdit()
        // The field now holds t. A later auto run reads the same text, matches lastTranslated and
        // skips.
        lastTranslated = t // 当真翻过了─同原句不重翻
        expanded = false; strip = "msg"
        msg = "已換好,按送出就可以"
        drawAll()
    }

    // 打字停一下自动翻整段
    // 听写中 / 剪贴簿面板展开着 → 不排
    private fun scheduleOut(delay: Long = 900) {
        // Dictation, listening, or an open clipboard panel must not be overwritten by an automatic
        // outgoing translation.
        if (dictOn || dictPending || strip == "listen" || (strip == "clip" && expanded)) return
        // Debounce: each call cancels the pending run and restarts the wait. Auto-translation
        // fires only after typing pauses for the full delay (default 900 ms).
        main.removeCallbacks(outTask)
        main.postDelayed(outTask, delay)
    }

    // 翻输入栏的整段文字
    // force=手动要翻:框里没有汉字就当外语翻成中文;否则翻成外语
    // 自动触发:只翻含汉字、不是外语、且没翻过的内容
    private fun translateOut(force: Boolean) {
        if (secret) return
        // Commit the first candidate first, so the pinyin being typed is part of the text read
        // below.
        if (composing.isNotEmpty()) { fresh().firstOrNull()?.let { pick(it) } } // 选字中先选第一个候选
        val whole = fieldText().trim()
        if (whole.isEmpty()) {
            if (force) { strip = "msg"; msg = "先打字,再按「譯」"; drawStrip() }
            return
        }
        // 手动翻译且框里没有汉字:当外语翻成中文
        if (force && !hasHan(whole)) {
            // Store the hash so checkClip treats this same text as already seen. Texts with equal
            // hashCode count as the same.
            prefs().edit().putString("clip_seen", whole.hashCode().toString()).apply() // 记为已看过
            expanded = true; translateClip(whole); return
        }
        // 自动模式只翻中文输入(漢字存在 + 非外語),框没改过也别重翻
        if (!force && (whole == lastTranslated || !hasHan(whole) || foreign(whole))) return
        lastTranslated = whole
        outSrc = whole
        strip = "busy"
        msg = "翻成${lang()}・${tone()}中…"
        drawStrip()
        // The out and clip requests share reqSeq, so any newer request of either kind makes this
        // callback drop its result. Only the latest request may update the strip.
        val seq = ++reqSeq
        val body = JSONObject().put("mode", "out").put("text", whole)
            .put("lang", lang()).put("tone", tone())
        call(body) { res, err ->
            if (seq != reqSeq) return@call // 已有新请求,旧的丢弃
            if (res == null) { strip = "msg"; msg = err ?: "翻譯失敗"; drawStrip(); return@call }
            outText = res.optString("text")
            outBack = res.optString("back")
            strip = "out"
            drawStrip()
            drawPanel()
        }
    }

    private fun clipboard(): String {
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // An empty clipboard or any error reading it gives "".
        return try { cm.primaryClip?.getItemAt(0)?.coerceToText(this)?.toString()?.trim() ?: "" } catch (e: Exception) { "" }
    }

    // 剪贴簿里有没看过的外语 → 自动翻;clip_seen 只存内容的 hash
    private fun checkClip(force: Boolean) {
        if (secret) return
        val c = clipboard()
        if (c.isEmpty()) return
        // Only foreign text of at most 3000 characters is auto-translated.
        if (!foreign(c) || c.length > 3000) return // 中文不翻;过长不翻
        val key = c.hashCode().toString()
        // force skips only the seen check; the hash is still recorded below.
        if (!force && key == prefs().getString("clip_seen", "")) return // 看过的不再提醒
        prefs().edit().putString("clip_seen", key).apply()
        setAutoApp(true)
        translateClip(c)
    }

    // 手动翻剪贴簿里的外语
    private fun manualClip() {
        val c = clipboard()
        if (c.isEmpty()) { strip = "msg"; msg = "剪貼簿是空的:先長按對方的訊息按「複製」"; drawStrip(); return }
        if (!foreign(c)) { strip = "msg"; msg = "剪貼簿是中文:「${c.take(16)}」,不用翻"; drawStrip(); return }
        prefs().edit().putString("clip_seen", c.hashCode().toString()).apply()
        setAutoApp(true)
        expanded = true
        translateClip(c)
    }

    private fun translateClip(text: String) {
        if (text.isEmpty()) return
        clipSrc = text
        clipZh = ""; clipLang = ""; clipReplies = JSONArray()
        strip = "clip"
        // 画面还没建好(没 root)就先不画
        if (::root.isInitialized) {
            drawStrip()
            drawPanel()
        }
        val seq = ++reqSeq
        val body = JSONObject().put("mode", "in").put("text", text).put("tone", tone())
        call(body) { res, err ->
            if (seq != reqSeq) return@call
            if (res == null) { strip = "msg"; msg = err ?: "翻譯失敗"; drawStrip(); return@call }
            clipZh = res.optString("text")
            clipLang = res.optString("lang")
            clipReplies = res.optJSONArray("replies") ?: JSONArray()
            // 对方说哪国话,之后就预设翻成那国话;中文/空白不跟
            if (clipLang.isNotEmpty() && !clipLang.contains("中文")) setLang(clipLang)
            drawStrip(); drawPanel(); drawBar()
        }
    }

    // 把中文原句和译文送去学;服务端回传记下的专有名词,学完重新载入词表
    private fun learn(zh: String, out: String) {
        if (zh.isEmpty() || out.isEmpty()) return
        strip = "busy"; msg = "記下來…"; drawStrip()
        val body = JSONObject().put("mode", "learn").put("text", zh).put("out", out).put("lang", lang())
        call(body) { res, err ->
            val saved = res?.optJSONArray("saved") ?: JSONArray()
            val pairs = (0 until saved.length()).mapNotNull { saved.optJSONObject(it) }
                .joinToString("、") { "${it.optString("src")}→${it.optString("dst")}" }
            strip = "msg"
            msg = when {
                res == null -> err ?: "沒記成功"
                pairs.isEmpty() -> "這句沒有需要固定翻法的專有名詞"
                else -> "已記住:$pairs"
            }
            // Terms are reloaded after both success and failure.
            expanded = false; drawStrip(); drawPanel(); loadTerms()
        }
    }

    private fun silenceMs() = voiceSilence(this)

    // 语音辨识的语言跟着键盘（打中文说中文、打英文说英文 —— 不用另外切）
    private fun voiceLang(): String = when (kbLang) {
        "en" -> "en-US"
        "ko" -> "ko-KR"
        "ja" -> "ja-JP"
        else -> if (simp) "zh-CN" else "zh-TW"   // 正简跟键盘
    }
    // 这次听写用的语言
    private var dictLang = ""
    fun voiceLangName() = when (dictLang) {
        "en-US" -> "英文"; "ko-KR" -> "韓文"; "ja-JP" -> "日文"; "zh-CN" -> "簡中"; else -> "中文"
    }

    private fun online(): Boolean = try {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
        // No active network or no capabilities gives false. Any exception while checking counts as
        // online.
        cm.getNetworkCapabilities(cm.activeNetwork)?.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    } catch (e: Throwable) { true }

    // 按一下开始录音，再按一下停止
    private fun holdToTalk(v: View) {
        v.setOnClickListener {
            tap(v)
            // One tap starts listening, the next tap stops and keeps the cleaned result.
            if (dictOn) stopDict(clean = true) else startListen()
        }
    }

    private fun startListen() {
        if (secret) return // 密码框不收音
        // 没有麦克风权限 → 挡下来、指路回主 App 开
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            strip = "msg"; msg = "請先打開 ValriTo App →「翻譯鍵盤」→ 允許麥克風"
            drawStrip(); return
        }
        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            strip = "msg"; msg = "這支手機沒有語音辨識服務"; drawStrip(); return
        }
        // Pending pinyin and Korean letters are committed first, so dictated text is not merged
        // into a composition.
        if (composing.isNotEmpty()) commitRaw()
        flushKo()
        dictPending = false
        dictOn = true
        dictStopping = false
        dictWantClean = true
        dictCommitted = ""
        dictClean = ""
        cleanSeq++
        listenText = ""
        keepScreen(true)
        dictLang = voiceLang()
        // Offline at the start of dictation switches recognition to offline.
        dictSeq++; fails = 0; preferOffline = !online()
        lastVoiceAt = System.currentTimeMillis()
        strip = "listen"; expanded = false
        drawStrip(); drawPanel(); drawBar()
        newRecognizer()
        startSeg()
        // Removing first keeps a single watchdog loop even if listening is started again.
        main.removeCallbacks(watchdog)
        main.postDelayed(watchdog, 400)
    }

    /**
     * The keyboard never switches to fullscreen extract mode, even in landscape.
     */
    override fun onEvaluateFullscreenMode(): Boolean = false

    // POST /api/assist/kb,在主執行緒回 (物件或 null, 錯誤訊息或 null)。
    private fun postKbCall(
        base: String,
        token: String,
        body: JSONObject,
        cb: (JSONObject?, String?) -> Unit,
    ) {
        // The request blocks the calling thread, so this must not run on the main thread; only the
        // callback is posted back to it.
        try {
            val c = (URL("$base/api/assist/kb").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; doOutput = true
                connectTimeout = 15000; readTimeout = 45000
                setRequestProperty("content-type", "application/json")
                setRequestProperty("authorization", "Bearer $token")
            }
            c.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = c.responseCode
            // A non-200 reply reads errorStream, which can be null; an absent body then parses as
            // an empty object.
            val text = (if (code == HttpURLConnection.HTTP_OK) c.inputStream else c.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: "{}"
            // A body that is not valid JSON becomes an empty object, so the error message falls
            // back to the fixed texts.
            val o = runCatching { JSONObject(text) }.getOrElse { JSONObject() }
            main.post {
                if (code == HttpURLConnection.HTTP_OK) cb(o, null)
                else cb(null, o.optString("error").ifEmpty {
                    if (code == HttpURLConnection.HTTP_UNAUTHORIZED) "請打開 ValriTo App 重新登入" else "翻譯失敗,請再試一次"
                })
            }
        } catch (e: Exception) {
            // Any failure, including a malformed base URL, is reported as a network error.
            main.post { cb(null, "連不上網路,請再試一次") }
        }
    }


    // ── 畫面工具 ─────────────────────────────────────────────
    private val cBg get() = if (dark) 0xFF1C1D21.toInt() else 0xFFE8EAEE.toInt()
    private val cKey get() = if (dark) 0xFF3A3B41.toInt() else 0xFFFFFFFF.toInt()
    private val cKeyDown get() = if (dark) 0xFF56575E.toInt() else 0xFFC8CCD3.toInt()
    private val cFn get() = if (dark) 0xFF2A2B30.toInt() else 0xFFC3C8D0.toInt()
    private val cFnDown get() = if (dark) 0xFF46474D.toInt() else 0xFFA6ACB6.toInt()
    private val cInk get() = if (dark) 0xFFEDEDF0.toInt() else 0xFF1A1B1E.toInt()
    private val cMuted get() = if (dark) 0xFF9B9CA3.toInt() else 0xFF676B74.toInt()
    private val cAccent get() = if (dark) 0xFFFF8B76.toInt() else 0xFFCC4430.toInt()
    private val cAccentBg get() = if (dark) 0xFF3A2522.toInt() else 0xFFFDECE8.toInt()

    private fun dp(v: Number): Int = (v.toFloat() * resources.displayMetrics.density + 0.5f).toInt()

    private fun tv(text: String, size: Float, color: Int, bold: Boolean = false): TextView = TextView(this).apply {
        this.text = text
        textSize = size
        setTextColor(color)
        if (bold) paint.isFakeBoldText = true
    }

    private fun rect(color: Int, radiusDp: Int, strokeColor: Int? = null): GradientDrawable = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(radiusDp).toFloat()
        if (strokeColor != null) setStroke(dp(1), strokeColor)
    }

    // 按下時換色
    private fun keyBg(normal: Int, pressed: Int): StateListDrawable = StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_pressed), rect(pressed, 6))
        addState(intArrayOf(), rect(normal, 6))
    }

    // 按鍵回饋:震動 + 按鍵音
    private fun tap(v: View) {
        v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        (getSystemService(AUDIO_SERVICE) as AudioManager).playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD)
    }

    // ── 設定 ─────────────────────────────────────────────────
    private fun prefs() = getSharedPreferences("valrito_kb", Context.MODE_PRIVATE)

    private fun lang(): String = prefs().getString("lang", null) ?: LANGS[0]
    private fun setLang(l: String) { prefs().edit().putString("lang", l).apply() }

    private fun tone(): String = prefs().getString("tone", null)?.takeIf { it in TONES } ?: TONES[0]

    // 每個 App 各自記自動翻譯,沒設過就照總開關
    private fun autoApp(): Boolean = prefs().getBoolean("auto_$pkg", autoTranslate(this))
    private fun setAutoApp(on: Boolean) { prefs().edit().putBoolean("auto_$pkg", on).apply() }

    private fun hasHan(s: String): Boolean = s.any { Character.UnicodeScript.of(it.code) == Character.UnicodeScript.HAN }

    // 外語:有假名或韓文字母,或外文單字比漢字多
    private fun foreign(s: String): Boolean {
        var han = 0
        for (ch in s) when (Character.UnicodeScript.of(ch.code)) {
            Character.UnicodeScript.HIRAGANA, Character.UnicodeScript.KATAKANA, Character.UnicodeScript.HANGUL -> return true
            Character.UnicodeScript.HAN -> han++
            else -> {}
        }
        val words = Regex("""[\p{L}&&[^\p{IsHan}]]+""").findAll(s).count()
        return words > han
    }

    private val chinese get() = kbLang == "zh"
    private val cjk get() = kbLang == "zh" || kbLang == "ja" || kbLang == "ko"

    // 在背景執行緒送出,結果回主執行緒
    private fun call(body: JSONObject, cb: (JSONObject?, String?) -> Unit) {
        val sp = prefs()
        val token = sp.getString("token", "") ?: ""
        val base = sp.getString("base", "") ?: ""
        Thread { postKbCall(base, token, body, cb) }.start()
    }

    // 共用的拼音、英文、email 引擎:還沒建就建,在背景載入
    private fun loadTerms() {
        if (engine == null) {
            engine = PinyinEngine(applicationContext).apply { simplified = simplified(this@KeyboardService); fuzzy = fuzzy(this@KeyboardService) }
            Thread { try { engine?.load() } catch (_: Throwable) {} }.start()
        }
        if (en == null) { en = WordEngine(applicationContext, "en_words.txt", "en") { it.lowercase() }; Thread { try { en?.load() } catch (_: Throwable) {} }.start() }
        if (mail == null) { mail = WordEngine(applicationContext, null, "mail") { it.lowercase() }; Thread { try { mail?.load() } catch (_: Throwable) {} }.start() }
    }

    private fun keepScreen(on: Boolean) {
        val w = window?.window ?: return
        if (on) w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) else w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    // ── 聽寫 ─────────────────────────────────────────────────
    internal var recSeq = 0          // 目前辨識器的編號,舊辨識器的回呼一律不理
    internal var segReady = false    // 這一段已可以說話
    private var recognizer: SpeechRecognizer? = null

    internal fun newRecognizer() {
        recognizer?.destroy()
        recognizer = SpeechRecognizer.createSpeechRecognizer(this)
        recognizer?.setRecognitionListener(RecognizerListener(++recSeq, this))
    }

    // 開始聽一段:停頓 silenceMs() 就定案這一段
    internal fun startSeg() {
        if (!dictOn) return
        segReady = false
        val i = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, voiceLang())
            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            .putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, silenceMs().toLong())
            .putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, silenceMs().toLong())
        if (preferOffline) i.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
        recognizer?.startListening(i)
    }

    internal fun restartSeg(delay: Long = 0) {
        val seq = dictSeq
        main.postDelayed({ if (dictOn && !dictStopping && seq == dictSeq) startSeg() }, delay)
    }

    // 說完的一段上屏
    internal fun commitSeg(text: String) {
        val t = text.trim()
        if (t.isEmpty()) return
        val sep = if (dictCommitted.isNotEmpty() && (dictLang == "en-US" || dictLang == "ko-KR")) " " else ""
        currentInputConnection?.commitText(sep + t, 1)
        dictCommitted += sep + t
        lastVoiceAt = System.currentTimeMillis()
    }

    // 整理到目前為止說的:去掉語助詞和多餘空白
    internal fun cleanNow() {
        dictClean = dictCommitted
            .replace(Regex("""(?i)\b(um+|uh+|erm|hmm+)\b[,，]?\s*"""), "")
            .replace(Regex("[嗯呃]+[,，]?"), "")
            .replace(Regex("""\s{2,}"""), " ").trim()
    }

    // 停止:最後一段收完再結束;clean = 換上整理過的文字
    internal fun stopDict(clean: Boolean) {
        if (!dictOn) return
        dictWantClean = clean
        dictStopping = true
        if (listenText.isBlank()) { finishDict(); return }
        recognizer?.stopListening()
        val seq = dictSeq
        main.postDelayed({ if (dictOn && seq == dictSeq) finishDict() }, 1500)
    }

    internal fun finishDict() {
        if (listenText.isNotBlank()) commitSeg(listenText)
        val ic = currentInputConnection
        if (dictWantClean && ic != null) {
            cleanNow()
            if (dictClean != dictCommitted && ic.getTextBeforeCursor(dictCommitted.length, 0)?.toString() == dictCommitted) {
                ic.deleteSurroundingText(dictCommitted.length, 0)
                ic.commitText(dictClean, 1)
            }
        }
        endDictNow()
    }

    // 立刻結束,不等辨識器
    internal fun endDictNow() {
        dictOn = false
        dictStopping = false
        recSeq++
        recognizer?.destroy()
        recognizer = null
        main.removeCallbacks(watchdog)
        keepScreen(false)
        listenText = ""
        levelDot = null
        if (strip == "listen") strip = ""
        drawStrip(); drawBar()
    }

    internal fun abortDict(msg: String) {
        endDictNow()
        if (msg.isEmpty()) return
        strip = "msg"; this.msg = msg
        drawStrip()
    }
}
