/*
 * Resolves the wrapped promise with the string it receives, including null.
 */
package expo.modules.notiflistener

import expo.modules.kotlin.Promise

internal class TranslationResultResolver(private val promise: Promise) : (String?) -> Unit {
  override fun invoke(result: String?) = promise.resolve(result)
}
