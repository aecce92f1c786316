package expo.modules.notiflistener

import expo.modules.kotlin.Promise

class TranslateAction6 : (Array<Any?>, Promise) -> Unit {
  override fun invoke(args: Array<Any?>, promise: Promise) {
    // Arguments come in the order text, source, then target, and a missing or non-String one
    // throws.
    val text = args[0] as String
    val sourceLang = args[1] as String
    val targetLang = args[2] as String
    Offline.translate(text, sourceLang, targetLang, TranslationResultResolver(promise))
  }
}
