/*
 * Returns the reflected KType of non-null Boolean each time it is invoked.
 */
package expo.modules.notiflistener

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncFunctionWithPromiseBooleanType7 : () -> KType {
  override fun invoke(): KType = typeOf<Boolean>()
}
