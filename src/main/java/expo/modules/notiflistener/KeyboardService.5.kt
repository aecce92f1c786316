package expo.modules.notiflistener

import android.inputmethodservice.InputMethodService
import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class KeyboardService : InputMethodService() {

  private var kbLang = ""

  private var koJamo = ""

  private var composing = ""

  private var cands: List<PinyinEngine.Cand> = emptyList()

  /** 英文 / email / 韓文聯想候選。 */
  private var enSugg: List<String> = emptyList()

  private var barBox: LinearLayout? = null

  private var picking = false
  private var candSeq = 0
  private var candsFor = ""
  private var secret = false
  private var shift = false
  private var capsLock = false
  private var zhuyin = false

  private val worker: ExecutorService = Executors.newSingleThreadExecutor()
  private val main = Handler(Looper.getMainLooper())

  /** 目前語言的轉換引擎（日文用 jaEng，其餘用 engine）。 */
  private fun conv(): Converter? = if (kbLang == "") jaEng else engine

  private var emailField = false

  /** 常見 email domain。 */
  private val DOMAINS = listOf(
    "gmail.com", "naver.com", "", "outlook.com",
    "hotmail.com", "icloud.com", "daum.net", "mailhost.example",
    "", "", "",
  )

  companion object {
    private var engine: PinyinEngine? = null
    /** 英文單字聯想。 */
    private var en: WordEngine? = null
    /** email 聯想。 */
    private var mail: WordEngine? = null
    private var koEng: WordEngine? = null
    private var jaEng: JapaneseEngine? = null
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
      if (barBox != null) drawBar()
    }
  }

  private fun enWord(): String {
    val ic = currentInputConnection ?: return ""
    val before = ic.getTextBeforeCursor(60, 0)?.toString() ?: return ""
    return Regex(if (emailField) "" else "").find(before)?.value ?: ""
  }

  private fun updateEn() {
    if (kbLang != "" || secret) { if (enSugg.isNotEmpty() && kbLang != "") { enSugg = emptyList(); drawBar() }; return }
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
    if (kbLang != "" || secret) return
    val w = enWord()
    if (emailField || '@' in w) return
    if (w.length >= 2) en?.learn(w)
    // 從游標前文字擷取 email 地址給 email 聯想學習
    val before = currentInputConnection?.getTextBeforeCursor(80, 0)?.toString() ?: return
    Regex("").find(before)?.value?.let { mail?.learn(it) }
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
    if ("" in langs && koEng == null) { koEng = WordEngine(applicationContext, "ko_words.txt", "") { Hangul.decompose(it) }; Thread { try { koEng?.load() } catch (_: Throwable) {} }.start() }
    if ("" in langs && jaEng == null) { jaEng = JapaneseEngine(applicationContext); Thread { try { jaEng?.load() } catch (_: Throwable) {} }.start() }
  }

  private fun langKeyLabel(): String = when (kbLang) {
    "" -> ""
    "" -> ""
    "" -> ""
    else -> if (zhuyin) "" else ""
  }

  private fun typeLetter(ch: Char) {
    if (kbLang == "" && !secret) {
      // 日文：羅馬字轉假名組字
      if (composing.length >= 40) return
      composing = Romaji.convert(composing + ch)
      updateComposing()
    } else if (!getChinese() || secret) {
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
  private fun reading(): String = if (zhuyin && getChinese()) PinyinEngine.zhuyinToPinyin(composing) else composing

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
    if (kbLang == "") {
      rest = Romaji.finish(composing).substring(minOf(c.len, Romaji.finish(composing).length))
    } else if (zhuyin) {
      val sylsAll = PinyinEngine.zhuyinSyllables(composing); rest = sylsAll.drop(c.key.split(*charArrayOf()).size).joinToString("")
    } else {
      val rem = composing.substring(minOf(c.len, composing.length))
      rest = rem.trimStart(*charArrayOf())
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
      ic.commitText(if (kbLang == "") Romaji.finish(composing) else composing.replace("'", ""), 1)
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
}
