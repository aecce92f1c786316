/*
 * On each call, it sends the module an onOverlay event whose body sets type to closed.
 */
package expo.modules.notiflistener

import kotlin.collections.mapOf

internal class OverlayClosedForwarder(private val module: NotifListenerModule) : () -> Unit {
  override fun invoke() = module.sendEvent("onOverlay", mapOf("type" to "closed"))
}
