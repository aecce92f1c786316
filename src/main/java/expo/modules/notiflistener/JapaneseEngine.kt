/*
 * Turns typed romaji into ranked Japanese candidates, using the string from Romaji.finish as the
 * reading. load must run first: it reads a dictionary asset into sorted parallel arrays and
 * restores per-user usage counts, and until it finishes candidates returns nothing. entries merges
 * dictionary and user words for one reading into a cost list, where lower cost means better.
 * candidates uses that list for a minimum-cost segmentation of the whole reading, then for exact,
 * kana, katakana and prefix candidates. learn raises a count and saves a snapshot on a background
 * thread.
 */
package expo.modules.notiflistener

import android.content.Context
import expo.modules.notiflistener.PinyinEngine.Cand
import java.io.File
import java.io.IOException

/**
 * 日文引擎：罗马字 → 假名 → 和汉字混文（最小代价分割）。
 * 静态词库 + 用户学习优先.
 */
class JapaneseEngine(private val ctx: Context) : Converter {
  /**
   * Set only after load completes; volatile so callers on other threads see it.
   */
  @Volatile override var ready = false

  // 按读音排序的平行数组, 供二分查找
  private var keys = arrayOf<String>(); private var vals = arrayOf<String>()
  /**
   * Each count lowers that word's cost in entries.
   */
  private val user = HashMap<String, Int>()     // "かんじ\t漢字" -> count
  private val userWords = HashMap<String, MutableList<String>>() // かんじ -> [漢字]

  private val userFile get() = File(ctx.filesDir, "ja_user.tsv")
  // One writer thread, so saved snapshots land in the order they were taken.
  private val writer = java.util.concurrent.Executors.newSingleThreadExecutor()

  @Throws(IOException::class)
  fun load() {
    if (ready) return
    val k = ArrayList<String>(160000); val v = ArrayList<String>(160000)
    // Lines are "reading\tpayload"; binary search in find requires the asset to be sorted by
    // reading.
    for (line in ctx.assets.open("ja_dict.txt").bufferedReader().readLines()) {
        val t = line.indexOf('\t')
        // Lines with no tab or an empty reading are skipped.
        if (t <= 0) continue
        k.add(line.substring(0, t)); v.add(line.substring(t + 1))
      }
    keys = k.toTypedArray(); vals = v.toTypedArray()
    // Lines are reading, word and count; a bad count becomes 1, and a missing or unreadable file
    // just leaves the user maps empty.
    try { userFile.forEachLine {
      val p = it.split('\t'); if (p.size < 3) return@forEachLine
      user["${p[0]}\t${p[1]}"] = p[2].toIntOrNull() ?: 1
      userWords.getOrPut(p[0]) { ArrayList() }.add(p[1])
    } } catch (e: Exception) {}
    ready = true
  }

  private fun find(r: String): Int {
    var lo = 0; var hi = keys.size
    // Returns the index of any equal key, or -1 when absent.
    while (lo < hi) { val m = (lo + hi) ushr 1; val c = keys[m].compareTo(r); if (c == 0) return m
      if (c < 0) lo = m + 1 else hi = m }
    return -1
  }

  private fun entries(r: String): List<Pair<String, Int>> {
    val words = HashMap<String, Int>()
    val i = find(r)
    if (i >= 0) for (e in vals[i].split('\u0001')) {
      val c = e.lastIndexOf(',')
      if (c > 0) words[e.substring(0, c)] = e.substring(c + 1).toIntOrNull() ?: 8000
    }
    userWords[r]?.forEach { if (it !in words) words[it] = 4000 }
    // Each recorded use takes off 1500, capped at 10 uses: a dictionary word at 8000 used 3 times
    // scores 3500.
    return words.map { it.key to (it.value - minOf(user["$r\t${it.key}"] ?: 0, 10) * 1500) }
      .sortedBy { it.second }
  }

  @Synchronized
  override fun candidates(raw: String, limit: Int): List<Cand> {
    if (!ready || raw.isEmpty()) return emptyList()
    val r = Romaji.finish(raw); val n = r.length
    val out = LinkedHashMap<String, Cand>()
    // The first add of a word wins, so call order sets ranking.
    fun add(w: String, len: Int, reading: String, c: Double) {
      if (w.isNotEmpty() && w !in out) out[w] = Cand(w, len, reading, c)
    }
    // 和汉字混文拼装（主方案）
    if (n > 1) {
      val INF = Double.MAX_VALUE
      val best = DoubleArray(n + 1) { INF }; val prev = IntArray(n + 1); val word = arrayOfNulls<String>(n + 1)
      best[0] = 0.0
      // best[e] is the cheapest cover of r[0, e) with words of up to 12 characters; each word pays
      // its cost plus 4000, which favours fewer, longer pieces.
      for (e in 1..n) for (s in maxOf(0, e - 12) until e) {
        if (best[s] == INF) continue
        val sub = r.substring(s, e)
        // An unknown single character passes through at cost 9000, so every reading can be
        // covered; longer unknown spans are skipped.
        val top = entries(sub).firstOrNull() ?: if (e - s == 1) sub to 9000 else continue
        val c = best[s] + top.second + 4000
        if (c < best[e]) { best[e] = c; prev[e] = s; word[e] = top.first }
      }
      if (best[n] < INF) {
        val parts = ArrayList<String>(); var e = n
        // Walks the prev links back from the end, collecting words in reverse.
        while (e > 0) { parts.add(word[e]!!); e = prev[e] }
        add(parts.reversed().joinToString(""), n, r, best[n])
      }
    }
    entries(r).forEach { add(it.first, n, r, it.second.toDouble()) } // 完整reading精确命中
    add(r, n, r, 9000.0)                  // 假名reading(kanji fallback)
    add(toKatakana(r), n, r, 9500.0)
    // Prefix candidates report a shorter len, the part of the input they consume.
    for (len in n - 1 downTo 1) {         // 前缀匹配
      val pre = r.substring(0, len)
      entries(pre).take(if (len == 1) 2 else 4).forEach { add(it.first, len, pre, it.second.toDouble()) }
    }
    return out.values.take(limit)
  }

  @Synchronized
  override fun learn(c: Cand, continued: Boolean) {
    user["${c.key}\t${c.text}"] = (user["${c.key}\t${c.text}"] ?: 0) + 1
    // Words absent from the dictionary list for that reading are also stored under userWords, so
    // entries can offer them.
    val found = find(c.key) >= 0 && entries(c.key).any { it.first == c.text }
    if (!found) { val l = userWords.getOrPut(c.key) { ArrayList() }; if (c.text !in l) l.add(c.text) }
    // The snapshot is built under the lock, and the single writer saves snapshots in order.
    val data = user.entries.joinToString("\n") { "${it.key}\t${it.value}" }
    writer.execute { try { userFile.writeText(data) } catch (e: Exception) {} }
  }

  override fun resetChain() {}

  companion object {
    fun toKatakana(r: String): String = buildString {
      // Shifts the hiragana range by 0x60 into katakana; other characters stay unchanged.
      for (ch in r) { val c = ch.code; append(if (c in 0x3041..0x3096) (c + 0x60).toChar() else ch) }
    }
  }
}
