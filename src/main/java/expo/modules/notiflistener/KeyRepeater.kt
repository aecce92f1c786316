/*
 * Calls onPress and reposts itself to repeat every 60 ms.
 */
package expo.modules.notiflistener

class KeyRepeater(private val onPress: () -> Unit, private val service: KeyboardService) : Runnable {
  override fun run() { onPress(); service.main.postDelayed(this, 60) }
}
