/*
 * Shared contract for engines that turn typed readings into ranked candidates and learn from the
 * picks made.
 */
package expo.modules.notiflistener

import expo.modules.notiflistener.PinyinEngine.Cand

/** 組字引擎:把鍵入的讀音轉成候選字詞(拼音、日文共用)。 */
interface Converter {
  val ready: Boolean
  fun candidates(raw: String, limit: Int = 40): List<Cand>
  fun learn(c: Cand, continued: Boolean)
  fun resetChain()
}
