/*
 * Resolves the wrapped promise with the given string and passes null through as the resolved
 * value.
 */
package expo.modules.notiflistener

import expo.modules.kotlin.Promise

internal class StringPromiseResolver(private val promise: Promise) : (String?) -> Unit {
  override fun invoke(s: String?) = promise.resolve(s)
}
