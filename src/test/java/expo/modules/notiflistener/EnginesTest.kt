/*
 * Robolectric tests that check pinyin, zhuyin, learning, Japanese, Hangul and word suggestions
 * against the bundled asset files. Each engine is loaded on the test thread.
 */
package expo.modules.notiflistener

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EnginesTest {
  private val app = RuntimeEnvironment.getApplication()
  private fun pinyin() = PinyinEngine(app).apply { load() }
  /**
   * Returns candidate texts only, in ranked order.
   */
  private fun texts(e: Converter, raw: String) = e.candidates(raw).map { it.text }

  @Test fun pinyinWholePrefixAndSeparator() {
    val e = pinyin()
    val c = e.candidates("wo'men'jintian")
    assertEquals("我們今天", c[0].text)
    assertEquals("wo'men'jin'tian", c[0].key)
    val p = c.first { it.text == "我們" }
    // p.len ends just after men, so the rest of the input, less its apostrophe, is what remains to
    // be typed.
    assertEquals("jintian", "wo'men'jintian".substring(p.len).trimStart('\''))
    assertEquals("我", c.last().text)
    // A trailing bare initial still matches: nih is read as ni plus any syllable starting with h.
    assertEquals("你好", texts(e, "nih")[0])
    // The apostrophe forces two syllables, while xian alone splits as one.
    assertEquals("西安", texts(e, "xi'an")[0])
    assertEquals("先", texts(e, "xian")[0])
    e.simplified = true
    assertEquals("谢谢", texts(e, "xiexie")[0])
  }

  @Test fun pinyinFuzzy() {
    val e = pinyin()
    // Without fuzzy, zang matches only that exact syllable.
    assertEquals(listOf("髒", "藏"), texts(e, "zang"))
    e.fuzzy = true
    assertTrue(texts(e, "zan").containsAll(listOf("張", "髒")))
    assertTrue("南" in texts(e, "lan"))
  }

  @Test fun zhuyin() {
    assertEquals("wo'men'jue'you'weng'zhi", PinyinEngine.zhuyinToPinyin("ㄨㄛˇㄇㄣ˙ㄐㄩㄝˊㄧㄡˇㄨㄥㄓ"))
    // 鍵盤的用法:注音 → 拼音 → 候選;選了「我們」剩下的注音照舊
    val composing = "ㄨㄛˇㄇㄣ˙ㄐㄧㄣㄊ"
    val c = pinyin().candidates(PinyinEngine.zhuyinToPinyin(composing))
    assertEquals("我們今天", c[0].text)
    val p = c.first { it.text == "我們" }
    // Dropping as many zhuyin syllables as the chosen key has leaves the input that was not used.
    assertEquals("ㄐㄧㄣㄊ", PinyinEngine.zhuyinSyllables(composing).drop(p.key.split('\'').size).joinToString(""))
  }

  @Test fun pinyinLearns() {
    val e = pinyin()
    assertEquals("是", texts(e, "shi")[0])
    // One pick is enough to outrank the most frequent word.
    e.learn(e.candidates("shi").first { it.text == "詩" }, false); e.resetChain()
    assertEquals("詩", texts(e, "shi")[0])
    // 連續選字:整句也學起來
    e.learn(e.candidates("shishi").first { it.text == "詩" }, false)
    e.learn(e.candidates("shi").first { it.text == "事" }, true); e.resetChain()
    assertEquals("詩事", texts(e, "shishi")[0])
    // A fresh engine reads the learned words back from the user file.
    val again = pinyin()
    assertEquals("詩事", texts(again, "shishi")[0])
    // clearLearned resets both engines still alive and deletes the file.
    PinyinEngine.clearLearned(app)
    assertFalse(File(app.filesDir, "pinyin_user.tsv").exists())
    assertEquals("是", texts(e, "shi")[0])
    assertEquals("是", texts(again, "shi")[0])
  }

  @Test fun japanese() {
    val j = JapaneseEngine(app).apply { load() }
    // Feeds one character at a time through Romaji.convert, as a keyboard would.
    fun type(s: String) = s.fold("") { acc, ch -> Romaji.convert(acc + ch) }
    assertEquals("私は日本語", texts(j, type("watashihanihongo"))[0])
    assertEquals(listOf("漢字", "感じ", "かんじ", "カンジ"), texts(j, type("kanji")))
  }

  @Test fun hangul() {
    assertEquals("안녕하세요", Hangul.assemble("ㅇㅏㄴㄴㅕㅇㅎㅏㅅㅔㅇㅛ"))
    // A vowel after a double final takes its second letter, and consonants with no vowel stay as
    // bare letters.
    assertEquals("과 없어 업서 ㄱㄱ", Hangul.assemble("ㄱㅗㅏ ㅇㅓㅂㅅㅇㅓ ㅇㅓㅂㅅㅓ ㄱㄱ"))
    assertEquals("ㄱㅗㅏㅇㅓㅂㅅ", Hangul.decompose("과없"))
    val ko = WordEngine(app, "ko_words.txt", "ko") { Hangul.decompose(it) }.apply { load() }
    assertEquals(listOf("안녕하세요", "안녕", "안녕히 가세요"), ko.suggest(Hangul.assemble("ㅇㅏㄴㄴㅕ")))
    assertEquals(listOf("없어요"), ko.suggest(Hangul.assemble("ㅇㅓㅂㅅ")))
  }

  @Test fun englishWords() {
    val en = WordEngine(app, "en_words.txt", "en") { it.lowercase() }.apply { load() }
    assertEquals(listOf("hello", "help", "helpful"), en.suggest("Hel"))
    repeat(2) { en.learn("helpful") }
    assertEquals("helpful", en.suggest("hel")[0])
  }
}
