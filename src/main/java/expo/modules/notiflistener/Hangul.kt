/*
 * Joins compatibility jamo into precomposed Hangul syllables, and splits syllables back into the
 * keys that were typed. assemble holds one pending initial, one vowel and up to two final letters.
 * It flushes them into a syllable whenever the next key cannot extend it. decompose reverses this,
 * using PAIRS to split compound letters.
 */
package expo.modules.notiflistener

/** 韓文兩排式:相容字母(ㄱ…ㅎ、ㅏ…ㅣ)組成音節,或把音節拆回字母。 */
object Hangul {
  private const val CHO = "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ"
  private const val JUNG = "ㅏㅐㅑㅒㅓㅔㅕㅖㅗㅘㅙㅚㅛㅜㅝㅞㅟㅠㅡㅢㅣ"
  private const val JONG = " ㄱㄲㄳㄴㄵㄶㄷㄹㄺㄻㄼㄽㄾㄿㅀㅁㅂㅄㅅㅆㅇㅈㅊㅋㅌㅍㅎ"
  // 複合母音與雙收音 → 鍵入的兩個字母
  private val PAIRS = "ㅘㅗㅏㅙㅗㅐㅚㅗㅣㅝㅜㅓㅞㅜㅔㅟㅜㅣㅢㅡㅣㄳㄱㅅㄵㄴㅈㄶㄴㅎㄺㄹㄱㄻㄹㅁㄼㄹㅂㄽㄹㅅㄾㄹㅌㄿㄹㅍㅀㄹㅎㅄㅂㅅ"
    .chunked(3).associate { it[0] to it.substring(1) }
  /**
   * Reverse of PAIRS: the two typed keys map to their compound letter.
   */
  private val JOIN = PAIRS.entries.associate { it.value to it.key }

  fun assemble(jamo: String): String {
    val out = StringBuilder()
    var cho = ""; var jung = ""; var jong = ""   // jong:鍵入的收音字母(0-2 個)
    fun flush() {
      val fin = if (jong.length == 2) JOIN.getValue(jong) else jong.firstOrNull() ?: ' '
      if (cho.isNotEmpty() && jung.isNotEmpty())
        // The syllable code is 0xAC00 + (initial×21 + vowel)×28 + final; for ㅇ, ㅏ, ㄴ that is
        // 0xAC00 + 231×28 + 4, which gives 안.
        out.append((0xAC00 + (CHO.indexOf(cho) * 21 + JUNG.indexOf(jung)) * 28 + JONG.indexOf(fin)).toChar())
      else out.append(cho).append(jung)
      cho = ""; jung = ""; jong = ""
    }
    for (ch in jamo) {
      val c = ch.toString()
      when {
        ch in JUNG -> when {
          // A vowel after a final takes its last letter, so ㅇㅓㅂㅅㅇㅓ gives 없어 but ㅇㅓㅂㅅㅓ gives 업서.
          jong.isNotEmpty() -> {   // 收音移到下一個音節當初聲
            val moved = jong.last().toString(); jong = jong.dropLast(1); flush(); cho = moved; jung = c
          }
          jung.isNotEmpty() && JOIN["$jung$c"] != null -> jung = JOIN.getValue("$jung$c").toString()
          jung.isNotEmpty() -> { flush(); jung = c }
          else -> jung = c
        }
        ch in CHO -> when {
          cho.isNotEmpty() && jung.isNotEmpty() && jong.isEmpty() && ch in JONG -> jong = c
          jong.length == 1 && JOIN["$jong$c"] != null -> jong += c
          else -> { flush(); cho = c }
        }
        else -> { flush(); out.append(ch) }
      }
    }
    flush()
    return out.toString()
  }

  fun decompose(text: String): String = buildString {
    fun part(c: Char) = append(PAIRS[c] ?: c.toString())
    for (ch in text) {
      val s = ch.code - 0xAC00
      // There are 11172 = 19×21×28 syllables, and 588 = 21×28 of them share each initial.
      if (s in 0 until 11172) { append(CHO[s / 588]); part(JUNG[s / 28 % 21]); if (s % 28 > 0) part(JONG[s % 28]) }
      else part(ch)
    }
  }
}
