/*
 * Wraps each received string as the b64 field of an onPcm event and sends it through the module.
 */
package expo.modules.notiflistener

import kotlin.collections.mapOf

internal class PcmForwarder(private val module: NotifListenerModule) : (String) -> Unit {
  override fun invoke(arg: String) = module.sendEvent("onPcm", mapOf("b64" to arg))
}
