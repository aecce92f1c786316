/*
 * Returns the reflected KType of non-null String each time it is invoked.
 */
package expo.modules.notiflistener

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncFunctionWithPromiseStringType3 : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
