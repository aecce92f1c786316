package expo.modules.notiflistener

import expo.modules.kotlin.Promise

// Promise resolver forwarders — each wraps an Expo Promise.

internal class MessageMapPromiseResolver(private val promise: Promise) : (Map<String, Any?>) -> Unit {
  /**
   * Resolves with the whole map, without checking or filtering any keys.
   */
  override fun invoke(m: Map<String, Any?>) = promise.resolve(m)
}
