/*
 * Resolves the held promise with the given Boolean and does nothing when the promise is null.
 */
package expo.modules.notiflistener

import expo.modules.kotlin.Promise

internal class BooleanPromiseResolver(private val promise: Promise?) : (Boolean) -> Unit {
  override fun invoke(ok: Boolean) { promise?.resolve(ok) }
}
