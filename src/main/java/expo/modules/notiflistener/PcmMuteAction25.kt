/*
 * Sets PcmMic.muted from the first argument and returns Unit; a missing, null or non-Boolean
 * argument throws.
 */
package expo.modules.notiflistener

class PcmMuteAction25 : (Array<Any?>) -> Any {
  override fun invoke(args: Array<Any?>): Any {
    PcmMic.muted = args[0] as Boolean
    return Unit
  }
}
