/*
 * Returns the reflected KType of non-null String whenever it is invoked.
 */
package expo.modules.notiflistener

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncFunctionWithPromiseStringType4 : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
