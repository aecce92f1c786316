/*
 * Exercises NotifListenerModule through its definition under Robolectric: synchronous functions
 * through def.call, promise-based ones through await(), and events collected from onEvent into a
 * list that worker threads fill under a lock. Audio comes from ShadowAudioRecord sources that
 * return a fixed ramp, so PCM events can be checked byte by byte. Services the module starts are
 * built by hand from the recorded start intent in startService(). tearDown stops the mic, capture
 * and offline workers, destroys those services, stops the server and clears the injected audio
 * service.
 */
package expo.modules.notiflistener

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.projection.MediaProjectionManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.IInterface
import android.os.Looper
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.Intents.Insert
import android.provider.Settings
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.events.OnActivityResultPayload
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.io.File
import java.lang.reflect.Proxy
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class ModuleTest {
  private lateinit var app: android.app.Application
  private lateinit var act: Activity
  private lateinit var def: ModuleDefinitionData
  /**
   * appContext and onEvent are set in setUp, before definition() is built and onCreate runs.
   */
  private val m = NotifListenerModule()
  /**
   * Name and payload of each event; guarded by its own monitor because PCM and download events
   * arrive on other threads.
   */
  private val events = mutableListOf<Pair<String, Map<String, Any?>?>>()
  /**
   * Services built by startService(), destroyed in tearDown.
   */
  private val svcs = mutableListOf<ServiceController<SubtitleService>>()
  private var server: StandInServer? = null
  /**
   * audioSource of each AudioRecord created, in creation order.
   */
  private val sources = mutableListOf<Int>()

  @Before fun setUp() {
    app = RuntimeEnvironment.getApplication()
    act = Robolectric.buildActivity(Activity::class.java).setup().get()
    m.appContext = AppContext(app, act)
    m.onEvent = { n, b -> synchronized(events) { events += n to b } }
    def = m.definition(); def.onCreate?.invoke()
    // The microphone (and the playback mix) hears 0x0100, 0x0101, … in every read.
    ShadowAudioRecord.setSourceProvider { r ->
      synchronized(sources) { sources += r.audioSource }
      object : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(a: ShortArray, off: Int, n: Int, b: Boolean): Int {
          // 5 ms per read paces the stream so mute and stop can be observed; each read fills all n
          // samples, restarting the ramp at index 0.
          Thread.sleep(5); for (i in 0 until n) a[off + i] = (0x100 + i).toShort(); return n
        }
      }
    }
  }

  @After fun tearDown() {
    // The mic, playback capture and offline workers are objects that outlive one test, so each is
    // stopped here.
    PcmMic.stop(); PlaybackCapture.stop(); Offline.stop()
    svcs.forEach { it.destroy() }
    server?.stop()
    // Undoes the proxy audio service that grant() installed.
    ReflectionHelpers.setStaticField(AudioManager::class.java, "sService", null)
  }

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /**
   * Up to 250 rounds of 20 ms, about 5 seconds; returns false rather than failing, so callers
   * assert with their own message.
   */
  private fun until(what: () -> Boolean): Boolean {
    repeat(250) { idle(); if (what()) return true; Thread.sleep(20) }
    return false
  }

  private fun await(name: String, vararg args: Any?): Any? {
    var out: Any? = null
    // Keeps the value, or the error when the value is null, so a rejected call returns its error
    // object.
    val p = Promise { v, e -> out = v ?: e }
    def.call(name, args.toList(), p)
    assertTrue("$name settles", until { p.settled })
    return out
  }

  /**
   * Payloads of the named events in arrival order, copied under the lock; !! fails if one was sent
   * without a payload.
   */
  private fun ev(name: String) = synchronized(events) { events.filter { it.first == name }.map { it.second!! } }

  // Android creates the service the module starts; here the test hands it the intent.
  private fun startService(): SubtitleService {
    // Takes the next recorded start intent and fails if it targets anything but SubtitleService.
    val i = shadowOf(app).nextStartedService
    assertEquals(SubtitleService::class.java.name, i.component?.className)
    // An existing service gets the intent as a further start instead of a second instance being
    // built.
    SubtitleService.instance?.let { it.onStartCommand(i, 0, 2); return it }
    // Otherwise a new controller is created and started, and tracked for tearDown.
    return Robolectric.buildService(SubtitleService::class.java, i).create().startCommand(0, 1).also { svcs += it }.get()
  }

  /**
   * Views the service added to the window manager, minus the activity's own decor view, which the
   * same shadow lists.
   */
  private fun panels(s: SubtitleService) = Shadow.extract<ShadowWindowManagerImpl>(s.getSystemService(Context.WINDOW_SERVICE)).views.filter { it !== act.window.decorView }

  /**
   * Every TextView under v, shown or not; callers filter visibility themselves.
   */
  private fun texts(v: View): List<TextView> =
    if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull(v as? TextView)

  /**
   * 8000 bytes is 4000 16-bit samples. The source writes 0x0100, 0x0101, 0x0102 from the start of
   * the buffer, and little-endian encoding gives 00 01, 01 01, 02 01. So the first six bytes show
   * the samples arrive in order, unscaled, low byte first.
   */
  private fun assertPcm(b64: Any?) {
    val b = Base64.decode(b64 as String, Base64.NO_WRAP)
    assertEquals(8000, b.size)
    assertArrayEquals(byteArrayOf(0, 1, 1, 1, 2, 1), b.copyOf(6))
  }

  // The consent screen's answer: a projection token, and an audio service that registers the capture policy.
  private fun grant(): Intent {
    // Dynamic proxy for the named hidden interface: boolean methods answer true, int methods 0,
    // String methods "policy", and all others null.
    fun fake(c: String) = Class.forName(c).let { k ->
      Proxy.newProxyInstance(k.classLoader, arrayOf(k)) { _, mt, _ ->
        when (mt.returnType) { java.lang.Boolean.TYPE -> true; Integer.TYPE -> 0; String::class.java -> "policy"; else -> null }
      }
    }
    // Replaces AudioManager's cached static service so audio policy calls made during capture
    // reach the proxy.
    ReflectionHelpers.setStaticField(AudioManager::class.java, "sService", fake("android.media.IAudioService"))
    val token = fake("android.media.projection.IMediaProjection") as IInterface
    return Intent().putExtras(Bundle().apply {
      // queryLocalInterface returns the proxy, so the binder can be turned back into the
      // projection interface without IPC.
      putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, object : Binder() { override fun queryLocalInterface(d: String) = token })
    })
  }

  /**
   * Serves one zip holding a model directory with a conf file, and points Offline.modelBase at the
   * server, so only en has a pack to download.
   */
  private fun modelServer() {
    val dir = File(app.cacheDir, "zips").apply { mkdirs() }
    ZipOutputStream(File(dir, "vosk-model-small-en-us-0.15.zip").outputStream()).use { z ->
      z.putNextEntry(ZipEntry("vosk-model-small-en-us-0.15/"))
      z.putNextEntry(ZipEntry("vosk-model-small-en-us-0.15/conf/model.conf")); z.write("--beam=10".toByteArray())
    }
    server = StandInServer(token = "t", zipDir = dir).start()
    Offline.modelBase = server!!.url + "/models"
  }

  /**
   * The share in the launch intent is returned once by takeShared, then null. A later image share
   * arrives as an onShare event with a copy in the cache dir; a PDF share of the same file sends
   * no event.
   */
  @Test fun shares() {
    act.intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi there")
    assertEquals(mapOf("uri" to "", "type" to "text/plain", "text" to "hi there"), def.call("takeShared"))
    assertNull(def.call("takeShared"))
    val pic = File(app.filesDir, "pic.png").apply { writeBytes(byteArrayOf(7, 8, 9)) }
    def.onNewIntent!!(Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pic)))
    val got = ev("onShare").single()
    assertEquals("image/png", got["type"])
    val copy = File(Uri.parse(got["uri"] as String).path!!)
    assertEquals(app.cacheDir.canonicalFile, copy.canonicalFile.parentFile)
    assertArrayEquals(byteArrayOf(7, 8, 9), copy.readBytes())
    def.onNewIntent!!(Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pic)))
    assertEquals(1, ev("onShare").size)
  }

  /**
   * Notification access is found in the colon-separated enabled_notification_listeners list by the
   * NotifService entry. Default keyboard needs the exact package/class pair; the package with an
   * extra "x" does not match.
   */
  @Test fun listenerAndKeyboardAccess() {
    val cr = app.contentResolver
    assertEquals(false, def.call("isEnabled"))
    Settings.Secure.putString(cr, "enabled_notification_listeners", "a.b/.C:" + ComponentName(app, NotifService::class.java).flattenToString())
    assertEquals(true, def.call("isEnabled"))
    assertEquals(false, def.call("isKeyboardEnabled"))
    shadowOf(app.getSystemService(InputMethodManager::class.java))
      .setEnabledInputMethodInfoList(listOf(InputMethodInfo(app.packageName, KeyboardService::class.java.name, "kb", null)))
    assertEquals(true, def.call("isKeyboardEnabled"))
    Settings.Secure.putString(cr, "default_input_method", app.packageName + "x/.Kb")
    assertEquals(false, def.call("isKeyboardDefault"))
    Settings.Secure.putString(cr, "default_input_method", app.packageName + "/" + KeyboardService::class.java.name)
    assertEquals(true, def.call("isKeyboardDefault"))
  }

  /**
   * Unknown language codes are dropped, and a list left empty falls back to zh and en. Voice
   * silence is clamped to 0..10000: 15000 reads back 10000 and -5 reads back 0. clearPinyinLearned
   * deletes pinyin_user.tsv from filesDir.
   */
  @Test fun keyboardSettings() {
    def.call("setKbLangs", listOf("ja", "xx", "ko"))
    assertEquals(listOf("ja", "ko"), def.call("getKbLangs"))
    def.call("setKbLangs", listOf("xx"))
    assertEquals(listOf("zh", "en"), def.call("getKbLangs"))
    def.call("setPinyinFuzzy", true); assertEquals(true, def.call("getPinyinFuzzy"))
    def.call("setKbAutoTranslate", true); assertEquals(true, def.call("getKbAutoTranslate"))
    def.call("setKbVoiceSilence", 1800); assertEquals(1800, def.call("getKbVoiceSilence"))
    def.call("setKbVoiceSilence", 15000); assertEquals(10000, def.call("getKbVoiceSilence"))
    def.call("setKbVoiceSilence", -5); assertEquals(0, def.call("getKbVoiceSilence"))
    def.call("setKbMethod", "zhuyin"); assertEquals("zhuyin", def.call("getKbMethod"))
    def.call("setKbAuth", "tok", "http://h")
    val sp = app.getSharedPreferences("valrito_kb", Context.MODE_PRIVATE)
    assertEquals("tok" to "http://h", sp.getString("token", null) to sp.getString("base", null))
    val learned = File(app.filesDir, "pinyin_user.tsv").apply { writeText("ni\t你\n") }
    def.call("clearPinyinLearned")
    assertFalse(learned.exists())
  }

  /**
   * Muting stops onPcm events and unmuting resumes them; stopPcm ends them. The recorded sources
   * show startPcm uses VOICE_RECOGNITION and startPcmRaw uses UNPROCESSED.
   */
  @Test fun microphoneStream() {
    def.call("startPcm")
    assertTrue(until { ev("onPcm").isNotEmpty() })
    assertPcm(ev("onPcm")[0]["b64"])
    // The wait lets a read already under way post its event before the count is taken.
    def.call("mutePcm", true); Thread.sleep(100)
    val n = ev("onPcm").size; Thread.sleep(200)
    assertEquals(n, ev("onPcm").size)
    def.call("mutePcm", false)
    assertTrue(until { ev("onPcm").size > n })
    def.call("stopPcm")
    val k = ev("onPcm").size; Thread.sleep(100)
    assertEquals(k, ev("onPcm").size)
    def.call("startPcmRaw")
    assertTrue(until { ev("onPcm").size > k })
    assertEquals(listOf(MediaRecorder.AudioSource.VOICE_RECOGNITION, MediaRecorder.AudioSource.UNPROCESSED), synchronized(sources) { sources.distinct() })
  }

  /**
   * overlayAsk opens the overlay-permission screen for this package. The panel shows both lines of
   * overlayText, overlayStop asks Android to stop the service, and the panel's ✕ reports stopped
   * through onOverlay and stops the service itself.
   */
  @Test fun overlay() {
    assertEquals(false, def.call("overlayCan"))
    def.call("overlayAsk")
    val ask = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION to "package:" + app.packageName, ask.action to ask.dataString)
    ShadowSettings.setCanDrawOverlays(true)
    assertEquals(true, def.call("overlayCan"))
    def.call("overlayStart")
    val svc = startService()
    val panel = panels(svc).single()
    def.call("overlayText", "你好", "hello"); idle()
    assertTrue(texts(panel).filter { it.visibility == View.VISIBLE }.map { it.text.toString() }.containsAll(listOf("你好", "hello")))
    def.call("overlayStop")
    assertEquals(SubtitleService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    texts(panel).single { it.text == "✕" }.performClick()
    assertEquals(listOf(mapOf("stopped" to true)), ev("onOverlay"))
    assertTrue(shadowOf(svc).isStoppedBySelf)
  }

  /**
   * captureStart waits for projection consent under request code 7311 and settles only once the
   * service has been started.
   */
  @Test fun playbackCapture() {
    assertEquals(true, def.call("captureSupported"))
    ShadowSettings.setCanDrawOverlays(true)
    var res: Any? = null
    val p = Promise { v, _ -> res = v }
    def.call("captureStart", listOf(true, "Video"), p)
    assertEquals(7311, shadowOf(act).nextStartedActivityForResult.requestCode)
    def.onActivityResult!!(act, OnActivityResultPayload(7311, Activity.RESULT_OK, grant()))
    assertFalse(p.settled)
    val svc = startService()
    // Set by the time startService returns.
    assertEquals(true, res)
    assertTrue(PlaybackCapture.alive())
    // Android 14 refuses startForeground with a type that the manifest does not declare.
    val declared = app.packageManager.getServiceInfo(ComponentName(app, SubtitleService::class.java), 0).foregroundServiceType
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION, svc.foregroundServiceType and declared)
    assertEquals(1, panels(svc).size)
    assertTrue(until { ev("onPcm").isNotEmpty() })
    assertPcm(ev("onPcm")[0]["b64"])
    def.call("captureStop")
    startService()
    // captureStop removes the panel and ends PCM, yet the same service instance stays running.
    assertTrue(panels(svc).isEmpty())
    Thread.sleep(100)
    val n = ev("onPcm").size; Thread.sleep(150)
    assertEquals(n, ev("onPcm").size)
    // With no panel left, overlayStop sends a start to the existing service rather than a stop.
    def.call("overlayStop")
    assertTrue(startService() === svc)
    assertNull(shadowOf(app).nextStoppedService)
    val again = Promise { v, _ -> res = v }
    res = null
    // A second captureStart reuses the earlier consent: no activity is started and the promise
    // resolves true at once.
    def.call("captureStart", listOf(false, "Video"), again)
    assertNull(shadowOf(act).nextStartedActivityForResult)
    assertEquals(true, res)
    startService()
    assertTrue(until { ev("onPcm").size > n })
  }

  // A capture started again while its old thread still waits in a read, then one whose reads fail.
  @Test fun captureThreadEndsOnRestartAndOnReadErrors() {
    ShadowSettings.setCanDrawOverlays(true)
    val reads = mutableListOf<AudioRecord>() // the recorder of every read, in order
    // Reads made so far by the first recorder, counted under the lock.
    fun first() = synchronized(reads) { reads.count { it === reads[0] } }
    var fail = false
    val restarted = CountDownLatch(1)
    ShadowAudioRecord.setSourceProvider { r ->
      object : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(a: ShortArray, off: Int, n: Int, b: Boolean): Int {
          // the first recorder's second read waits until the capture has been started again
          if (r === synchronized(reads) { reads.firstOrNull() }) restarted.await(5, TimeUnit.SECONDS)
          Thread.sleep(20)
          // Each read is recorded before it returns; once fail is set, every read returns
          // ERROR_DEAD_OBJECT instead of a sample count.
          return synchronized(reads) { reads += r; if (fail) AudioRecord.ERROR_DEAD_OBJECT else n }
        }
      }
    }
    // One full start: request, granted consent, service start.
    fun capture() {
      def.call("captureStart", listOf(false, "Video"), Promise { _, _ -> })
      assertEquals(7311, shadowOf(act).nextStartedActivityForResult.requestCode)
      def.onActivityResult!!(act, OnActivityResultPayload(7311, Activity.RESULT_OK, grant()))
      startService()
    }
    capture()
    assertTrue(until { synchronized(reads) { reads.isNotEmpty() } })
    // The first service is destroyed while its thread still waits in the latch, then a second
    // capture starts a new recorder.
    svcs.removeAt(0).destroy()
    capture()
    restarted.countDown()
    // Two counts 300 ms apart: an equal value shows the old thread stopped after its pending read.
    Thread.sleep(300); val n = first(); Thread.sleep(300)
    assertEquals("the first recorder is no longer read", n, first())
    synchronized(reads) { fail = true }
    // Failed reads end the capture, so a later captureStart asks for consent again.
    assertTrue(until { !PlaybackCapture.alive() })
    def.call("captureStart", listOf(false, "Video"), Promise { _, _ -> })
    assertEquals(7311, shadowOf(act).nextStartedActivityForResult.requestCode)
  }

  /**
   * Cancelled consent resolves false and starts no service.
   */
  @Test fun deniedCaptureResolvesFalse() {
    var res: Any? = null
    def.call("captureStart", listOf(true, "Video"), Promise { v, _ -> res = v })
    def.onActivityResult!!(act, OnActivityResultPayload(7311, Activity.RESULT_CANCELED, null))
    assertEquals(false, res)
    assertNull(shadowOf(app).nextStartedService)
  }

  /**
   * Background listening starts the service with notification 7103, titled from the first
   * argument, and adds no overlay panel.
   */
  @Test fun backgroundListen() {
    ShadowSettings.setCanDrawOverlays(true)
    def.call("bgListenStart", "Listening", "tap to return")
    val svc = startService()
    assertTrue(panels(svc).isEmpty())
    val n = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(7103)
    assertEquals("Listening", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
  }

  /**
   * Unsupported codes and languages not yet downloaded are refused with messages. Downloading en
   * unpacks the zip under filesDir/vosk/en, reports progress up to 100 and then a downloaded event
   * with null error. fr has no zip on the server, so its download fails and leaves no ready
   * marker.
   */
  @Test fun offlinePacks() {
    modelServer()
    assertEquals("不支援這個語言", await("offlineDownload", "xx"))
    assertEquals("這個語言還沒下載", def.call("offlineStart", "en"))
    assertEquals("這個語言還沒下載", def.call("offlineListenOnce", "en"))
    assertNull(await("offlineDownload", "en"))
    assertEquals("--beam=10", File(app.filesDir, "vosk/en/conf/model.conf").readText())
    assertTrue(ev("onOffline").any { it["type"] == "progress" && it["pct"] == 100 })
    assertEquals(mapOf("type" to "downloaded", "lang" to "en", "error" to null), ev("onOffline").last())
    val st = await("offlineStatus") as Map<*, *>
    assertEquals(mapOf("stt" to true, "tr" to true, "busy" to false), st["en"])
    assertEquals(false, (st["fr"] as Map<*, *>)["stt"])
    assertTrue((await("offlineDownload", "fr") as String).startsWith("下載失敗"))
    assertFalse(File(app.filesDir, "vosk/fr/ready").exists())
    def.call("offlineStop")
  }

  /**
   * Equal source and target, or an unknown source, return the text unchanged; a pair with no pack
   * returns null. Once en is downloaded the result comes back tagged with the pair.
   */
  @Test fun offlineTranslate() {
    assertEquals("hello", await("offlineTranslate", "hello", "en", "en"))
    assertEquals("hello", await("offlineTranslate", "hello", "xx", "zh"))
    assertNull(await("offlineTranslate", "merci", "fr", "zh"))
    modelServer()
    await("offlineDownload", "en")
    assertEquals("[en→zh] hello", await("offlineTranslate", "hello", "en", "zh"))
  }

  /**
   * offlineAuto downloads nothing on a metered network; once the network is NOT_METERED it
   * downloads en and writes the ready marker.
   */
  @Test fun offlineAutoOnlyUnmetered() {
    modelServer()
    val cm = app.getSystemService(ConnectivityManager::class.java)!!
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    // The wait gives a download that should not start time to send an event.
    def.call("offlineAuto"); Thread.sleep(300); idle()
    assertTrue(ev("onOffline").isEmpty())
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    def.call("offlineAuto")
    assertTrue(until { ev("onOffline").any { it["type"] == "downloaded" } })
    assertTrue(File(app.filesDir, "vosk/en/ready").exists())
  }

  /**
   * duck(true) requests transient focus that allows ducking; duck(false) abandons that same
   * request object.
   */
  @Test fun duck() {
    val am = shadowOf(app.getSystemService(AudioManager::class.java))
    def.call("duck", true)
    val req = am.lastAudioFocusRequest.audioFocusRequest
    assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, req.focusGain)
    def.call("duck", false)
    assertSame(req, am.lastAbandonedAudioFocusRequest)
  }

  @Test fun keepAwakeAndToBackground() {
    val on = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
    def.call("keepAwake", true)
    assertEquals(on, act.window.attributes.flags and on)
    def.call("keepAwake", false)
    assertEquals(0, act.window.attributes.flags and on)
    def.call("toBackground")
    assertTrue(shadowOf(act).isTaskMovedToBack)
  }

  /**
   * Empty strings are left out of the insert intent, and the phone is typed mobile. With no
   * current activity the intent still starts, carrying FLAG_ACTIVITY_NEW_TASK.
   */
  @Test fun addPhoneContact() {
    assertEquals(true, def.call("addPhoneContact", "Ann", "0912", "", "a@b.c", "", "CTO", ""))
    val i = shadowOf(act).nextStartedActivity
    assertEquals(Insert.ACTION, i.action)
    assertEquals(listOf("Ann", "0912", "a@b.c", "CTO"), listOf(Insert.NAME, Insert.PHONE, Insert.EMAIL, Insert.JOB_TITLE).map { i.getStringExtra(it) })
    assertEquals(Phone.TYPE_MOBILE, i.getIntExtra(Insert.PHONE_TYPE, -1))
    assertFalse(listOf(Insert.SECONDARY_PHONE, Insert.COMPANY, Insert.NOTES).any { i.hasExtra(it) })
    m.appContext.currentActivity = null
    def.call("addPhoneContact", "Bo", "", "", "", "", "", "")
    assertNotEquals(0, shadowOf(app).nextStartedActivity.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
  }

  @Test fun settingsScreens() {
    def.call("openSettings")
    assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(app).nextStartedActivity.action)
    def.call("openKeyboardSettings")
    assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(app).nextStartedActivity.action)
    // Called only to show it runs without throwing; nothing it starts is checked.
    def.call("pickKeyboard")
    def.call("requestNotifyPermission")
    val req = shadowOf(act).lastRequestedPermission
    assertEquals(7101 to listOf(android.Manifest.permission.POST_NOTIFICATIONS), req.requestCode to req.requestedPermissions.toList())
  }
}
