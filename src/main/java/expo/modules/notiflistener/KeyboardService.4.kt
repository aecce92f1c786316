package expo.modules.notiflistener

import android.graphics.drawable.InsetDrawable
import android.inputmethodservice.InputMethodService
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout

class KeyboardService : InputMethodService() {

    private lateinit var keysBox: LinearLayout
    private var page = "abc"
    private var emojiCat = -1
    private var secret = false
    private var multiLine = true

    // ---- shift ----
    private var shift = false
    private var capsLock = false
    private var lastShift = 0L

    // ---- 拼音 ----
    private var composing = ""
    private var simp = false
    private var zhuyin = false

    // ---- 多語系 ----
    private var kbLang = "zh"                // zh ja ko en
    private var enSugg = emptyList<String>() // 英文建議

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
            keysBox.addView(row(*rows[0].map { drawKeysZ(it) }.toTypedArray()))
            keysBox.addView(row(*rows[1].map { drawKeysZ(it) }.toTypedArray(), padSide = 0.5f))
            keysBox.addView(row(*rows[2].map { drawKeysZ(it) }.toTypedArray(), padSide = 0.5f))
            keysBox.addView(row(*rows[3].map { drawKeysZ(it) }.toTypedArray(), del()))
            drawBottom()
            return
        }
        // 韓文鍵盤（ㅂㅈㄷㄱㅅ ㅛㅕㅑㅐㅔ ...，shift 出雙子音）
        if (page == "abc" && kbLang == "ko" && !secret) {
            keysBox.addView(row(*"1234567890".map { key(it.toString(), textSize = 18f, height = 44) { commit(it.toString()) } }.toTypedArray()))
            keysBox.addView(row(drawKeysJ("ㅂ", "ㅃ"), drawKeysJ("ㅈ", "ㅉ"), drawKeysJ("ㄷ", "ㄸ"), drawKeysJ("ㄱ", "ㄲ"), drawKeysJ("ㅅ", "ㅆ"), drawKeysJ("ㅛ"), drawKeysJ("ㅕ"), drawKeysJ("ㅑ"), drawKeysJ("ㅐ", "ㅒ"), drawKeysJ("ㅔ", "ㅖ")))
            keysBox.addView(row(*listOf("ㅁ", "ㄴ", "ㅇ", "ㄹ", "ㅎ", "ㅗ", "ㅓ", "ㅏ", "ㅣ").map { drawKeysJ(it) }.toTypedArray(), padSide = 0.5f))
            // Korean shift is a one-shot toggle with no caps lock or long press, and it also
            // clears any caps lock carried over from English.
            val sh = key(if (shift || capsLock) "⬆" else "⇧", 1.5f, true, 18f) { shift = !shift; capsLock = false; drawKeys() }
            keysBox.addView(row(sh, *listOf("ㅋ", "ㅌ", "ㅊ", "ㅍ", "ㅠ", "ㅜ", "ㅡ").map { drawKeysJ(it) }.toTypedArray(), del()))
            drawBottom()
            return
        }
        if (page == "abc") {
            // Shift only uppercases letters in English or on password fields; in Japanese, Korean
            // and Chinese the letters stay lowercase even while shift is set.
            val up = shift && (kbLang == "en" || secret) // 日/韓 mobile 無 shift，預設小寫
            keysBox.addView(row(*"1234567890".map { key(it.toString(), textSize = 18f, height = 44) { commit(it.toString()) } }.toTypedArray()))
            keysBox.addView(row(*"qwertyuiop".map { drawKeysLetter(up, it) }.toTypedArray()))
            keysBox.addView(row(*"asdfghjkl".map { drawKeysLetter(up, it) }.toTypedArray(), padSide = 0.5f))
            val third = "zxcvbnm".map { drawKeysLetter(up, it) }.toMutableList()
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
        val action = (currentInputEditorInfo?.imeOptions ?: 0) and EditorInfo.IME_MASK_ACTION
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

}
