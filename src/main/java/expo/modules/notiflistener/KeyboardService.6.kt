package expo.modules.notiflistener

import android.content.ClipboardManager
import android.inputmethodservice.InputMethodService
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.ExtractedTextRequest
import android.widget.LinearLayout
import org.json.JSONArray
import org.json.JSONObject

// 韩文单字建议引擎,所有实例共用
private var koEng: WordEngine? = null

class KeyboardService : InputMethodService() {

    private var cleanSeq = 0
    var dictOn = false
    // 辨识在「说完一句」时已跑翻译,这旗标="翻译可以开了"
    private var dictPending = false
    private var dictSeq = 0
    var dictStopping = false
    // 译文/剪贴簿面板展开
    private var expanded = false
    var fails = 0             // 连续几次辨识失败
    var lastVoiceAt = 0L      // 最近一次「有听到字」的时间
    var preferOffline = false // 没网路时改用离线辨识
    private var reqSeq = 0
    private var root: LinearLayout? = null
    private var secret = false
    private var simp = false
    val main = Handler(Looper.getMainLooper())
    private var kbLang = "zh"
    private var koJamo = ""          // 拼字中的字母,Hangul 即时组成
    private var composing = ""
    private var cands: List<PinyinEngine.Cand> = emptyList()
    private var multiLine = true
    // 工具列状态:out=整段翻成外语 clip=翻剪贴簿 listen=听写中 busy=等翻译中 msg=提示
    private var strip = ""
    private var outText = ""
    private var outBack = ""
    private var outSrc = ""          // 本次翻译的原句
    private var clipZh = ""
    private var clipLang = ""
    private var clipReplies = JSONArray()
    private var clipSrc = ""         // 翻译过的剪贴簿内容
    private var msg = ""
    private var lastTranslated = ""  // 已翻过的原句:没变就不重翻
    var listenText = ""              // 听到的原文
    private var enSugg = emptyList<String>()  // 英文打字时浮在选字列的单字建议
    // 打字停一下后自动翻译
    private val outTask = Runnable { translateOut(false) }
    private var dictWantClean = false
    private var dictCommitted = ""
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
            if (!getChinese() && !secret) main.postDelayed({ updateEn() }, 30)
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
        val m = getSystemService(INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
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
        if (root != null) {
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
            var pairs = (0 until saved.length()).mapNotNull { saved.optJSONObject(it) }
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

    private fun silenceMs() = Companion.voiceSilence(this)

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
        if (!android.speech.SpeechRecognizer.isRecognitionAvailable(this)) {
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

}
