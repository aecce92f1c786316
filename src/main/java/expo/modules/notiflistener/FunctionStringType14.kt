/*
 * Returns the reflected KType of non-null String on every invocation.
 */
package expo.modules.notiflistener

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object FunctionStringType14 : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
