// Stand-in for the Expo runtime's AppContext: the host hands in the application context and the
// current activity.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(var reactContext: Context?, var currentActivity: Activity? = null)
