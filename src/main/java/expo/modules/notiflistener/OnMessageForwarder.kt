package expo.modules.notiflistener

// Callback forwarders — each forwarder holds a module reference and dispatches
// via module.sendEvent(name, body) at call time.

internal class OnMessageForwarder(private val module: NotifListenerModule) : (Map<String, Any?>) -> Unit {
  /**
   * The event name is always "onMessage", and the map is sent as the body without wrapping.
   */
  override fun invoke(arg: Map<String, Any?>) = module.sendEvent("onMessage", arg)
}
