/*
 * Supplies the reflected KType of the Expo Promise class each time it is invoked.
 */
package expo.modules.notiflistener

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncFunctionPromiseType2 : () -> KType {
  override fun invoke(): KType = typeOf<Promise>()
}
