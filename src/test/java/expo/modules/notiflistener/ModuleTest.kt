package expo.modules.notiflistener

import android.app.Activity
import android.content.Intent
import android.os.Binder
import android.os.Looper
import android.media.projection.MediaProjectionManager
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.events.OnActivityResultPayload
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class ModuleTest {
  @Test fun captureExperiment() {
    val app = RuntimeEnvironment.getApplication()
    val act = Robolectric.buildActivity(Activity::class.java).setup().get()
    val m = NotifListenerModule(); m.appContext = AppContext(app, act)
    val events = mutableListOf<Pair<String, Map<String, Any?>?>>(); m.onEvent = { n, b -> synchronized(events) { events += n to b } }
    val def = m.definition(); def.onCreate?.invoke()
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
      override fun readInShortArray(a: ShortArray, off: Int, n: Int, b: Boolean): Int { Thread.sleep(5); for (i in 0 until n) a[off + i] = 0x0102; return n }
    })
    var res: Any? = "none"
    def.call("captureStart", listOf(true, "t"), Promise { v, e -> res = v ?: e })
    val started = shadowOf(act).nextStartedActivityForResult
    println("consent: ${started?.intent} ${started?.requestCode}")
    val iface = Class.forName("android.media.projection.IMediaProjection")
    val proxy = java.lang.reflect.Proxy.newProxyInstance(iface.classLoader, arrayOf(iface)) { _, meth, _ -> 
      println("IMP call ${meth.name}")
      when (meth.returnType) { java.lang.Boolean.TYPE -> true; Integer.TYPE -> 0; else -> null } }
    val binder = object : Binder() { override fun queryLocalInterface(d: String) = proxy as android.os.IInterface }
    val data = Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder)
    def.onActivityResult!!(act, OnActivityResultPayload(7311, Activity.RESULT_OK, data))
    val si = shadowOf(app).nextStartedService
    println("service intent: $si ${si?.extras}")
    val ias = Class.forName("android.media.IAudioService")
    val old = org.robolectric.util.ReflectionHelpers.getStaticField<Any?>(android.media.AudioManager::class.java, "sService")
    println("old sService $old")
    org.robolectric.util.ReflectionHelpers.setStaticField(android.media.AudioManager::class.java, "sService", java.lang.reflect.Proxy.newProxyInstance(ias.classLoader, arrayOf(ias)) { _, meth, _ ->
      println("IAS call ${meth.name}")
      when (meth.returnType) { java.lang.Boolean.TYPE -> false; Integer.TYPE -> 0; String::class.java -> "reg"; else -> null } })
    try {
      val mpm = app.getSystemService(MediaProjectionManager::class.java)
      val mp = mpm!!.getMediaProjection(Activity.RESULT_OK, data)
      val cfg = android.media.AudioPlaybackCaptureConfiguration.Builder(mp).addMatchingUsage(android.media.AudioAttributes.USAGE_MEDIA).build()
      val r = android.media.AudioRecord.Builder().setAudioFormat(android.media.AudioFormat.Builder().setEncoding(2).setSampleRate(16000).setChannelMask(16).build()).setBufferSizeInBytes(16000).setAudioPlaybackCaptureConfig(cfg).build()
      println("rec state " + r.state)
    } catch (e: Throwable) { e.printStackTrace() }
    PlaybackCapture.pendingResult = Pair(Activity.RESULT_OK, data)
    val svc = Robolectric.buildService(SubtitleService::class.java, si).create().startCommand(0, 1).get()
    Thread.sleep(500); shadowOf(Looper.getMainLooper()).idle()
    println("res=$res alive=${PlaybackCapture.alive()} events=${events.size} ${events.firstOrNull()}")
    PlaybackCapture.stop()
  }
}
