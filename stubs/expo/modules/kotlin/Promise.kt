// Stand-in for the Expo runtime's Promise (expo-modules-core cannot run here): settles once and
// hands the outcome to whoever called the function.
package expo.modules.kotlin

class Promise(private val settle: (value: Any?, error: String?) -> Unit) {
  var settled = false
    private set

  fun resolve(value: Any? = null) {
    if (settled) return
    settled = true
    settle(if (value is Unit) null else value, null)
  }

  fun reject(code: String, message: String?, cause: Throwable?) {
    if (settled) return
    settled = true
    settle(null, "$code: ${message ?: cause?.toString() ?: ""}")
  }
}
