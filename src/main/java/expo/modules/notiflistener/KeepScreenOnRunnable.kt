/*
 * When run, it adds the keep-screen-on window flag to the given activity if on is true and clears
 * it otherwise.
 */
package expo.modules.notiflistener

import android.app.Activity
import android.view.WindowManager

internal class KeepScreenOnRunnable(
  private val on: Boolean,
  private val activity: Activity
) : Runnable {
  override fun run() {
    if (on) activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
  }
}
