/*
 * Passes the first two arguments, zh then orig, to SubtitleService.setText and returns Unit; a
 * missing, null or non-String argument throws.
 */
package expo.modules.notiflistener

class SubtitleTextAction18 : (Array<Any?>) -> Any {
  override fun invoke(args: Array<Any?>): Any {
    val zh = args[0] as String
    val orig = args[1] as String
    SubtitleService.setText(zh, orig)
    return Unit
  }
}
