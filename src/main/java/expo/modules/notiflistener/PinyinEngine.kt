/*
 * Converts pinyin keystrokes into ranked Chinese candidates from a bundled dictionary plus words
 * learned from the user's picks. load fills the buckets and script maps once. candidates then
 * splits the input into syllable tokens, matches words at every token position and ranks
 * whole-word, sentence and prefix results. learn and resetChain raise pick counts and rewrite the
 * user file. Every instance joins a weak set so that clearLearned can wipe all of them.
 */
package expo.modules.notiflistener

import android.content.Context
import java.io.File
import java.util.Collections
import java.util.WeakHashMap
import kotlin.math.ln

/**
 * 拼音引擎:把拼音切成音節(' 強制分隔,末音節可只打開頭),查詞庫給整段、拼句與前綴候選。
 * 依詞頻排序,使用者選過的排最前並存 files/pinyin_user.tsv。詞庫行:讀音<TAB>繁體<TAB>簡體<TAB>詞頻。
 */
class PinyinEngine(private val ctx: Context) : Converter {
  /**
   * len is the index in raw just past the last consumed token, key is the syllables joined by
   * apostrophes, and a lower cost ranks higher.
   */
  data class Cand(val text: String, val len: Int, val key: String, val cost: Double)
  private class W(val syl: List<String>, val trad: String, val simp: String, val freq: Int) {
    val key = syl.joinToString("'")
  }
  /**
   * end is the exclusive end of the token in raw; full is false for a bare initial or a partial
   * trailing syllable.
   */
  private class Tok(val s: String, val end: Int, val full: Boolean)

  @Volatile override var ready = false
  var simplified = false
  var fuzzy = false

  private val dict = HashMap<Char, ArrayList<W>>()   // 依讀音首字母分桶
  private val known = HashSet<String>()              // "ni'hao\t你好"
  private val t2s = HashMap<Char, Char>(); private val s2t = HashMap<Char, Char>()
  private val user = HashMap<String, Int>()          // "ni'hao\t你好" -> 選用次數
  private val userWords = ArrayList<W>()             // 詞庫沒有的學習詞(連續選字拼成的詞)
  private val chain = ArrayList<Cand>()
  private val userFile get() = File(ctx.filesDir, "pinyin_user.tsv")

  /**
   * The weak set lets clearLearned reach every engine still alive without keeping any of them
   * alive.
   */
  init { synchronized(live) { live.add(this) } }

  /** Blocking load; call off main thread. */
  @Synchronized
  fun load() {
    if (ready) return
    ctx.assets.open("pinyin.txt").bufferedReader().forEachLine { line ->
      val p = line.split('\t')
      if (p.size < 4) return@forEachLine
      val w = W(p[0].split('\''), p[1], p[2], p[3].toIntOrNull() ?: 0)
      dict.getOrPut(p[0][0]) { ArrayList() }.add(w)
      known += "${w.key}\t${w.trad}"; known += "${w.key}\t${w.simp}"
      if (w.trad.length == w.simp.length) for (i in w.trad.indices) { t2s[w.trad[i]] = w.simp[i]; s2t.putIfAbsent(w.simp[i], w.trad[i]) }
    }
    // A missing or unreadable user file is ignored, and a missing count reads as 1.
    runCatching { userFile.forEachLine { val p = it.split('\t'); if (p.size >= 3) note(p[0], p[1], p[2].toIntOrNull() ?: 1) } }
    ready = true
  }

  private fun note(key: String, text: String, n: Int) {
    user["$key\t$text"] = n
    // Only readings unknown to the dictionary and to earlier learned words become new entries,
    // with both scripts derived character by character and frequency 0.
    if ("$key\t$text" !in known && userWords.none { it.key == key && (it.trad == text || it.simp == text) })
      userWords += W(key.split('\''), text.map { s2t[it] ?: it }.joinToString(""), text.map { t2s[it] ?: it }.joinToString(""), 0)
  }

  private fun isSyl(t: String) = t in SYL || (fuzzy && fz(t) in FSYL)

  /** 最少「非完整音節」、再最少音節數的切法;切不到底時取能切到的最遠處。 */
  private fun split(raw: String): List<Tok> {
    // Dynamic programming over positions: a complete syllable costs 1 and a bare initial or
    // trailing prefix costs 65, so one partial token outweighs 64 syllables. For xian this picks
    // xian (1) over xi+an (2), and nih becomes ni+h (66).
    val n = raw.length; val inf = Int.MAX_VALUE
    val score = IntArray(n + 1) { inf }; val from = IntArray(n + 1); score[0] = 0
    for (i in 0 until n) {
      if (score[i] == inf) continue
      // An apostrophe carries the score across without producing a token, and no token may span
      // one.
      if (raw[i] == '\'') { if (score[i] < score[i + 1]) { score[i + 1] = score[i]; from[i + 1] = i }; continue }
      for (j in i + 1..minOf(n, i + 6)) {
        val t = raw.substring(i, j)
        if ('\'' in t) break
        val c = when { isSyl(t) -> 1; t in INITIALS || (j == n && t in PRE) -> 65; else -> continue }
        if (score[i] + c < score[j]) { score[j] = score[i] + c; from[j] = i }
      }
    }
    // score[0] is 0, so some position is always reachable; trailing characters that can't be split
    // are left out of the tokens.
    var j = (n downTo 0).first { score[it] < inf }
    val out = ArrayList<Tok>()
    while (j > 0) {
      val i = from[j]
      if (raw[i] != '\'') raw.substring(i, j).let { out.add(0, Tok(it, j, isSyl(it))) }
      j = i
    }
    return out
  }

  /**
   * A full token must equal the syllable, while a partial one only has to be its prefix; both are
   * compared after fz when fuzzy is on.
   */
  private fun fits(t: Tok, s: String) = when {
    t.full -> if (fuzzy) fz(t.s) == fz(s) else t.s == s
    else -> if (fuzzy) fz(s).startsWith(fz(t.s)) else s.startsWith(t.s)
  }

  private fun pool(t: String): List<W> {
    val c = if (fuzzy && t[0] in "nl") listOf('n', 'l') else listOf(t[0])
    return c.flatMap { dict[it] ?: emptyList() } + userWords
  }

  /**
   * Picks under the traditional and simplified forms are summed, and the same form is counted once
   * when both are equal.
   */
  private fun picks(w: W) = (user["${w.key}\t${w.trad}"] ?: 0) + (if (w.simp != w.trad) user["${w.key}\t${w.simp}"] ?: 0 else 0)
  /**
   * Each pick lowers the cost by 100, capped at 50 picks. ln of any Int frequency stays below
   * about 21.5, so one pick puts a word ahead of every unpicked word covering the same span.
   */
  private fun cost(w: W) = 20.0 - ln(w.freq + 1.0) - 100.0 * minOf(picks(w), 50)
  private fun show(w: W) = if (simplified) w.simp else w.trad

  @Synchronized
  override fun candidates(raw: String, limit: Int): List<Cand> {
    if (!ready || raw.isEmpty()) return emptyList()
    val toks = split(raw); val m = toks.size
    if (m == 0) return emptyList()
    // at[i]:從第 i 個音節起讀音相符的詞
    val at = Array(m) { i -> pool(toks[i].s).filter { w -> w.syl.size <= m - i && w.syl.indices.all { fits(toks[i + it], w.syl[it]) } } }
    val groups = Array(m + 1) { ArrayList<Cand>() }
    for (w in at[0]) groups[w.syl.size] += Cand(show(w), toks[w.syl.size - 1].end, w.key, cost(w))
    // 整段拼句:每詞代價加 5,偏好長詞
    val best = DoubleArray(m + 1) { Double.MAX_VALUE }; val back = arrayOfNulls<W>(m + 1); best[0] = 0.0
    for (i in 0 until m) if (best[i] < Double.MAX_VALUE) for (w in at[i]) {
      // The +5 per word makes fewer, longer words win; best[j] is the cheapest chain of words
      // covering tokens 0 to j-1.
      val j = i + w.syl.size; val c = best[i] + cost(w) + 5
      if (c < best[j]) { best[j] = c; back[j] = w }
    }
    // A sentence is added only when the cheapest chain has more than one word, since a single word
    // already appears in groups[m].
    if (best[m] < Double.MAX_VALUE && back[m]!!.syl.size < m) {
      val parts = ArrayList<W>(); var j = m
      while (j > 0) { val w = back[j]!!; parts.add(0, w); j -= w.syl.size }
      // 排序只用詞頻,整句不會排到學過的詞前面
      groups[m] += Cand(parts.joinToString("") { show(it) }, toks[m - 1].end, parts.joinToString("'") { it.key }, parts.sumOf { 25 - ln(it.freq + 1.0) })
    }
    // Groups covering more tokens come first, each sorted by cost; distinctBy keeps the first
    // occurrence, so a text repeated in a shorter group is dropped.
    return (m downTo 1).flatMap { k -> groups[k].sortedBy { it.cost } }.distinctBy { it.text }.take(limit)
  }

  @Synchronized
  override fun learn(c: Cand, continued: Boolean) {
    if (!continued) chain.clear()
    chain += c
    note(c.key, c.text, (user["${c.key}\t${c.text}"] ?: 0) + 1)
    save()
  }

  /** 一輪連續選字結束:整句也記下來。 */
  @Synchronized
  override fun resetChain() {
    // Two or more continued picks are also stored as one word: 詩 then 事, each read shi, gives key
    // shi'shi and text 詩事.
    if (chain.size > 1) {
      val key = chain.joinToString("'") { it.key }; val text = chain.joinToString("") { it.text }
      note(key, text, (user["$key\t$text"] ?: 0) + 1)
      save()
    }
    chain.clear()
  }

  /**
   * Each line holds key, text and count separated by tabs, because every map key already contains
   * the tab; write failures are ignored.
   */
  private fun save() = runCatching { userFile.writeText(user.entries.joinToString("\n") { "${it.key}\t${it.value}" }) }

  @Synchronized
  private fun forget() { user.clear(); userWords.clear(); chain.clear() }

  companion object {
    private val live = Collections.newSetFromMap(WeakHashMap<PinyinEngine, Boolean>())

    private val SYL = ("a ai an ang ao ba bai ban bang bao bei ben beng bi bian biao bie bin bing bo bu " +
      "ca cai can cang cao ce cen ceng cha chai chan chang chao che chen cheng chi chong chou chu chua chuai " +
      "chuan chuang chui chun chuo ci cong cou cu cuan cui cun cuo da dai dan dang dao de dei den deng di dia " +
      "dian diao die ding diu dong dou du duan dui dun duo e ei en eng er fa fan fang fei fen feng fo fou fu " +
      "ga gai gan gang gao ge gei gen geng gong gou gu gua guai guan guang gui gun guo ha hai han hang hao he " +
      "hei hen heng hong hou hu hua huai huan huang hui hun huo ji jia jian jiang jiao jie jin jing jiong jiu " +
      "ju juan jue jun ka kai kan kang kao ke kei ken keng kong kou ku kua kuai kuan kuang kui kun kuo la lai " +
      "lan lang lao le lei leng li lia lian liang liao lie lin ling liu lo long lou lu luan lun luo lv lve ma " +
      "mai man mang mao me mei men meng mi mian miao mie min ming miu mo mou mu na nai nan nang nao ne nei nen " +
      "neng ni nian niang niao nie nin ning niu nong nou nu nuan nuo nv nve o ou pa pai pan pang pao pei pen " +
      "peng pi pian piao pie pin ping po pou pu qi qia qian qiang qiao qie qin qing qiong qiu qu quan que qun " +
      "ran rang rao re ren reng ri rong rou ru rua ruan rui run ruo sa sai san sang sao se sen seng sha shai " +
      "shan shang shao she shei shen sheng shi shou shu shua shuai shuan shuang shui shun shuo si song sou su " +
      "suan sui sun suo ta tai tan tang tao te tei teng ti tian tiao tie ting tong tou tu tuan tui tun tuo wa " +
      "wai wan wang wei wen weng wo wu xi xia xian xiang xiao xie xin xing xiong xiu xu xuan xue xun ya yan " +
      "yang yao ye yi yin ying yo yong you yu yuan yue yun za zai zan zang zao ze zei zen zeng zha zhai zhan " +
      "zhang zhao zhe zhei zhen zheng zhi zhong zhou zhu zhua zhuai zhuan zhuang zhui zhun zhuo zi zong zou " +
      "zu zuan zui zun zuo").split(' ').toHashSet()
    private val PRE = SYL.flatMap { s -> (1..s.length).map { s.substring(0, it) } }.toHashSet()
    private val INITIALS = "b p m f d t n l g k h j q x zh ch sh r z c s y w".split(' ').toHashSet()
    private val FSYL = SYL.map { fz(it) }.toHashSet()

    /** 模糊音歸一:zh/ch/sh→z/c/s、l→n、ang/eng/ing→an/en/in。 */
    private fun fz(s: String): String {
      // For example, zhang folds to zang and then to zan, and lan folds to nan.
      var t = if (s.length > 1 && s[1] == 'h' && s[0] in "zcs") s[0] + s.substring(2) else s
      if (t.startsWith("l")) t = "n" + t.substring(1)
      return if (t.endsWith("ang") || t.endsWith("eng") || t.endsWith("ing")) t.dropLast(1) else t
    }

    private const val Z_INI = "ㄅㄆㄇㄈㄉㄊㄋㄌㄍㄎㄏㄐㄑㄒㄓㄔㄕㄖㄗㄘㄙ"
    private val PY_INI = "b p m f d t n l g k h j q x zh ch sh r z c s".split(' ')
    private const val Z_FIN = "ㄚㄛㄜㄝㄞㄟㄠㄡㄢㄣㄤㄥㄦ"
    private val PY_FIN = "a o e e ai ei ao ou an en ang eng er".split(' ')
    private const val Z_MED = "ㄧㄨㄩ"
    private const val TONES = "ˊˇˋ˙"

    fun clearLearned(ctx: Context) {
      synchronized(live) { live.toList() }.forEach { it.forget() }
      File(ctx.filesDir, "pinyin_user.tsv").delete()
    }

    /** 注音(可帶聲調)→ 拼音音節,以 ' 相連;只打聲母的音節照樣給聲母。 */
    fun zhuyinToPinyin(s: String): String = zhuyinSyllables(s).joinToString("'") { syl ->
      var ini = ""; var med = ""; var fin = ""
      for (ch in syl) when {
        ch in Z_INI -> ini = PY_INI[Z_INI.indexOf(ch)]
        ch in Z_MED -> med = "iuv"[Z_MED.indexOf(ch)].toString()
        ch in Z_FIN -> fin = PY_FIN[Z_FIN.indexOf(ch)]
        // Tone marks are dropped, and any other unknown character is appended to the final as it
        // is.
        ch !in TONES -> fin += ch
      }
      // An empty rime after zh, ch, sh, r, z, c or s becomes i, so ㄓ alone gives zhi.
      val rime = when (med) {
        "" -> if (fin.isEmpty() && ini in listOf("zh", "ch", "sh", "r", "z", "c", "s")) "i" else fin
        "i" -> when (fin) { "ou" -> "iu"; "en" -> "in"; "eng" -> "ing"; else -> "i$fin" }
        "u" -> when (fin) { "ei" -> "ui"; "en" -> "un"; "eng" -> "ong"; else -> "u$fin" }
        else -> when (fin) { "en" -> "vn"; "eng" -> "iong"; else -> "v$fin" }
      }
      when {
        // After j, q or x the ü is spelled u, so ㄐㄩㄝ gives jue.
        ini.isNotEmpty() -> if (rime.startsWith("v") && ini in listOf("j", "q", "x")) ini + "u" + rime.substring(1) else ini + rime
        // Without an initial, i-rimes take y: i, in and ing keep the i (yi, yin, ying), iu gives
        // you, and ia gives ya.
        rime.startsWith("i") -> when (rime) { "i", "in", "ing" -> "y$rime"; "iu" -> "you"; else -> "y" + rime.substring(1) }
        rime == "ong" -> "weng"
        rime.startsWith("u") -> when (rime) { "u" -> "wu"; "ui" -> "wei"; "un" -> "wen"; else -> "w" + rime.substring(1) }
        rime.startsWith("v") -> "yu" + rime.substring(1)
        else -> rime
      }
    }

    /** 注音輸入切成音節:聲調結束一個音節(並留在該音節),聲母/介音/韻母排不下就另起一個。 */
    fun zhuyinSyllables(s: String): List<String> {
      val out = ArrayList<String>(); var cur = ""; var stage = 0
      for (ch in s) {
        // A tone ends the syllable and stays in it; a tone with nothing before it makes a syllable
        // of its own.
        if (ch in TONES) { out.add(cur + ch); cur = ""; stage = 0; continue }
        val st = when (ch) { in Z_MED -> 2; in Z_FIN -> 3; else -> 1 }
        // A character whose stage is not past the current one starts a new syllable, so ㄐㄧㄣㄊ
        // splits into ㄐㄧㄣ and ㄊ.
        if (stage >= st) { out.add(cur); cur = "" }
        cur += ch; stage = st
      }
      if (cur.isNotEmpty()) out.add(cur)
      return out
    }
  }
}
