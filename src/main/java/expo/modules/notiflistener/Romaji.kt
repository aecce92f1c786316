/*
 * Converts the trailing run of romaji in a string to hiragana and leaves the text before it
 * untouched. A table of romaji keys to kana, and the set of every proper prefix of those keys, are
 * built once at init. convert walks the run, applying the sokuon and ん rules before a
 * longest-match table lookup, and keeps an unfinished prefix as raw letters. finish calls convert,
 * then drops leftover letters, except that a bare n or nn becomes ん.
 */
package expo.modules.notiflistener

import kotlin.collections.HashMap
import kotlin.collections.HashSet

// ローマ字→ひらがなの変換（簡易版）。
// 長さ順（4→3→2→1文字）で最長マッチ、促音（同子音連打）、撥音「ん」（n+子音・nn）対応。
// 未確定接頭辞は保持（逐次入力で途中のまま見せる）、それ以外の未知文字・数字はそのまま素通し。
object Romaji {
    /**
     * Later assignments overwrite earlier ones. The longest keys here have three characters, so
     * the length-4 probe in convert never matches.
     */
    private val T: HashMap<String, String> = HashMap()
    private val prefixes: HashSet<String>

    private fun putRow(vowels: String, cons: String, kana: String) {
        // vowels[i] and kana[i] pair by index, so both strings need five characters.
        for (i in 0 until 5) T[cons + vowels[i]] = kana[i].toString()
    }

    init {
        // 基本五十音（a,i,u,e,oの順）
        putRow("aiueo", "", "あいうえお")
        putRow("aiueo", "k", "かきくけこ")
        putRow("aiueo", "s", "さしすせそ")
        putRow("aiueo", "t", "たちつてと")
        putRow("aiueo", "n", "なにぬねの")
        putRow("aiueo", "h", "はひふへほ")
        putRow("aiueo", "m", "まみむめも")
        putRow("aiueo", "r", "らりるれろ")
        putRow("aiueo", "g", "がぎぐげご")
        putRow("aiueo", "z", "ざじずぜぞ")
        putRow("aiueo", "d", "だぢづでど")
        putRow("aiueo", "b", "ばびぶべぼ")
        putRow("aiueo", "p", "ぱぴぷぺぽ")
        putRow("aiueo", "x", "ぁぃぅぇぉ")
        putRow("aiueo", "l", "ぁぃぅぇぉ")
        T["ya"] = "や"; T["yu"] = "ゆ"; T["yo"] = "よ"
        T["ye"] = "いぇ"; T["wa"] = "わ"; T["wo"] = "を"
        T["wi"] = "うぃ"; T["we"] = "うぇ"
        T["shi"] = "し"; T["chi"] = "ち"; T["tsu"] = "つ"
        T["fu"] = "ふ"; T["ji"] = "じ"
        T["si"] = "し"; T["ti"] = "ち"; T["tu"] = "つ"; T["hu"] = "ふ"
        T["xya"] = "ゃ"; T["xyu"] = "ゅ"; T["xyo"] = "ょ"
        T["lya"] = "ゃ"; T["lyu"] = "ゅ"; T["lyo"] = "ょ"
        T["xtu"] = "っ"; T["ltu"] = "っ"; T["xwa"] = "ゎ"
        T["nn"] = "ん"; T["n'"] = "ん"
        T["-"] = "ー"
        // 拡張音
        T["fa"] = "ふぁ"; T["fi"] = "ふぃ"; T["fe"] = "ふぇ"; T["fo"] = "ふぉ"
        T["va"] = "ゔぁ"; T["vi"] = "ゔぃ"; T["vu"] = "ゔ"; T["ve"] = "ゔぇ"; T["vo"] = "ゔぉ"
        T["thi"] = "てぃ"; T["dhi"] = "でぃ"; T["twu"] = "とぅ"; T["dwu"] = "どぅ"
        T["che"] = "ちぇ"; T["she"] = "しぇ"; T["je"] = "じぇ"; T["tsa"] = "つぁ"
        // きゃ系など
        val s = mapOf('a' to "ゃ", 'u' to "ゅ", 'o' to "ょ")
        for ((c, kr) in listOf(
            "k" to "き", "s" to "し", "t" to "ち", "n" to "に", "h" to "ひ",
            "m" to "み", "r" to "り", "g" to "ぎ", "z" to "じ", "d" to "ぢ",
            "b" to "び", "p" to "ぴ", "c" to "ち", "j" to "じ"
        )) {
            for ((vc, k) in s) T[c + "y" + vc] = kr + k
        }
        for ((vc, k) in s) {
            T["sh" + vc] = "し" + k; T["ch" + vc] = "ち" + k; T["j" + vc] = "じ" + k
        }
        prefixes = HashSet()
        // Built only after T is complete. For example, "kya" adds "k" and "ky".
        for (k in T.keys) {
            for (i in 1 until k.length) prefixes.add(k.substring(0, i))
        }
    }

    fun convert(input: String): String {
        // Only a trailing run of lowercase letters, apostrophes and hyphens is converted, so an
        // uppercase letter or a space ends the run. With no such run, the input is returned
        // unchanged.
        val m = Regex("[a-z'\\-]+$").find(input) ?: return input
        val head = input.substring(0, m.range.first)
        var rest = m.value
        val out = StringBuilder(head)
        vowel@ while (rest.isNotEmpty()) {
            // 促音: 同子音連打（nn は撥音なので除く）
            if (rest.length >= 2 && rest[0] == rest[1] && !"aiueon'-".contains(rest[0])) {
                // For example, "kka" gives っ and leaves "ka" for か.
                out.append('っ'); rest = rest.substring(1); continue
            }
            // 撥音: nn の後に母音/y が続くときは最初の n を「ん」にする
            if (rest == "nn") break // まだ母音待ちの途中の可能性→保持
            if (rest.length >= 3 && rest.startsWith("nn") && "aiueoy".contains(rest[2])) {
                // "nna" gives ん and leaves "na", so the result is んな.
                out.append('ん'); rest = rest.substring(1); continue
            }
            if (rest.length >= 2 && rest[0] == 'n' && !"aiueoyn'".contains(rest[1])) {
                // An n before a consonant, as in "nk", becomes ん. An n before a vowel, y, n or
                // apostrophe is left for the table.
                out.append('ん'); rest = rest.substring(1); continue
            }
            // 長さ順マッチ
            for (len in minOf(4, rest.length) downTo 1) {
                // "shi" is found before "sh" or "s" is tried.
                val seg = rest.substring(0, len)
                val kana = T[seg]
                if (kana != null) {
                    out.append(kana); rest = rest.substring(len); continue@vowel
                }
            }
            // "ky" stays raw while more input is awaited. "q" is not a prefix, so it passes
            // through unchanged.
            if (prefixes.contains(rest)) break // 未確定接頭辞は保持
            out.append(rest[0]) // 未知子音: 素通し
            rest = rest.substring(1)
        }
        return out.toString() + rest
    }

    // 送信直前用: 末尾の未確定ローマ字は捨て、「n」「nn」だけ「ん」に確定する。
    fun finish(input: String): String {
        val c = convert(input)
        val tail = Regex("[a-z']+$").find(c) ?: return c
        val head = c.substring(0, tail.range.first)
        // "kan" converts to "かn", and finish turns that into "かん". Other leftovers, such as "ky",
        // are dropped.
        val add = if (tail.value == "n" || tail.value == "nn") "ん" else ""
        return head + add
    }
}
