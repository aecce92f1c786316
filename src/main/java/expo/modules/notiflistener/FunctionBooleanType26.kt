/*
 * Returns the reflected KType of non-null Boolean on every invocation.
 */
package expo.modules.notiflistener

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object FunctionBooleanType26 : () -> KType {
  override fun invoke(): KType = typeOf<Boolean>()
}
