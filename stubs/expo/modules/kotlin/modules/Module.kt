// Stand-in for the Expo runtime's Module base class: the host sets appContext and registers
// onEvent, which receives every event the module sends.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext
  var onEvent: ((name: String, body: Map<String, Any?>?) -> Unit)? = null

  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    onEvent?.invoke(name, body)
  }

  abstract fun definition(): ModuleDefinitionData
}
