/*
 * Discards any nullable string passed in and acts as a do-nothing string callback.
 */
package expo.modules.notiflistener

internal object NoOpStringCallback : (String?) -> Unit {
  override fun invoke(s: String?) {}
}
