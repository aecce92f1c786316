/*
 * Forwards each received map unchanged to the module as the body of an onOffline event.
 */
package expo.modules.notiflistener

internal class OfflineForwarder(private val module: NotifListenerModule) : (Map<String, Any?>) -> Unit {
  override fun invoke(arg: Map<String, Any?>) = module.sendEvent("onOffline", arg)
}
