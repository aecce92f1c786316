/*
 * Returns the reflected KType of non-null Boolean whenever it is invoked.
 */
package expo.modules.notiflistener

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object FunctionBooleanType24 : () -> KType {
  override fun invoke(): KType = typeOf<Boolean>()
}
