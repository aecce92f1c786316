/*
 * Returns the reflected KType of non-null Int each time it is invoked.
 */
package expo.modules.notiflistener

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object FunctionIntType10 : () -> KType {
  override fun invoke(): KType = typeOf<Int>()
}
