/*
 * An Expo native module connecting the JavaScript app to Android features: notification listening
 * and replies, keyboard settings, microphone PCM streaming, offline speech and translation, a
 * subtitle overlay service, playback capture and incoming shares. OnCreate assigns static
 * callbacks on the service objects so their output reaches JS as module events, and most functions
 * then delegate directly to those objects using the React context. Shares are parsed by grabShare
 * into pendingShare, which is either emitted on a new intent or handed out once by takeShared.
 * Playback capture is split across two calls: captureStart saves its promise and options, and the
 * activity result for request code 7311 consumes them to start SubtitleService.
 */
package expo.modules.notiflistener

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.provider.ContactsContract
import android.provider.Settings
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.io.FileOutputStream

class NotifListenerModule : Module() {

  /**
   * Overlay flag from the latest captureStart that prompted for consent; read later when the
   * consent result starts SubtitleService.
   */
  private var captureOverlay = false

  /**
   * Promise from captureStart waiting for the consent result; cleared as soon as that result is
   * handled so it resolves at most once.
   */
  private var capturePromise: Promise? = null

  /**
   * The focus request granted by duck(true), kept so duck(false) can abandon that same request
   * object.
   */
  private var duckReq: AudioFocusRequest? = null

  /**
   * Last parsed share payload, waiting for takeShared or an onShare event; null when nothing is
   * pending.
   */
  private var pendingShare: Map<String, String>? = null

  private var captureTitle = ""

  /**
   * Any function that reads this throws IllegalStateException when the React context is gone.
   */
  private val ctx: Context get() = appContext.reactContext ?: throw IllegalStateException("no context")

  /**
   * Handles ACTION_SEND intents carrying plain text or an image and fills pendingShare. A handled
   * intent has its action renamed, so a later call on the same intent returns false. For example,
   * if the app was launched by an image share, the first takeShared copies the file and returns
   * the map, and a second call returns null.
   */
  private fun grabShare(i: Intent?): Boolean {
    if (i != null && i.action == Intent.ACTION_SEND &&
        i.type == "text/plain") {
      // A text share without EXTRA_TEXT is rejected and the intent is left unchanged.
      val text = i.getStringExtra(Intent.EXTRA_TEXT) ?: return false
      pendingShare = mapOf(
        "uri" to "",
        "type" to "text/plain",
        "text" to text,
      )
      i.action = "valrito.share.done"
      return true
    }
    if (i == null || i.action != Intent.ACTION_SEND) return false
    if (i.type?.startsWith("image/") != true) return false
    // Android 13 and later use the typed getParcelableExtra overload; older versions use the
    // deprecated untyped one.
    val uri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      i.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
    } else {
      @Suppress("DEPRECATION") i.getParcelableExtra(Intent.EXTRA_STREAM)
    } ?: return false
    // Copy the shared image into the cache dir so it stays readable after the share intent is gone
    return try {
      // The timestamp in the name gives every share its own cache file, so earlier copies are not
      // overwritten.
      val dst = File(ctx.cacheDir, "share-${System.currentTimeMillis()}.img")
      // If the resolver returns no stream, the function returns false before pendingShare is set.
      ctx.contentResolver.openInputStream(uri)?.use { ins ->
        FileOutputStream(dst).use { outs -> ins.copyTo(outs) }
      } ?: return false
      // The map exposes the local copy as a file URI instead of the original content URI.
      pendingShare = mapOf("uri" to Uri.fromFile(dst).toString(), "type" to (i.type ?: "image/jpeg"))
      i.action = "valrito.share.done"
      true
    } catch (e: Throwable) {
      false
    }
  }

  override fun definition() = ModuleDefinition {
    Name("NotifListener")

    // Every sendEvent call below must use one of these declared names.
    Events("onMessage", "onPcm", "onShare", "onOffline", "onOverlay")

    // on module create: wire the services' callbacks to this module's events
    OnCreate {
      NotifService.listener = { map -> sendEvent("onMessage", map) }
      // The PCM callback receives a forwarder object holding this module rather than a lambda.
      PcmMic.onChunk = PcmForwarder(this@NotifListenerModule)
      Offline.emit = { sendEvent("onOffline", it) }
      // Closing the overlay is reported to JS as onOverlay with stopped set to true.
      SubtitleService.onClosed = { sendEvent("onOverlay", mapOf("stopped" to true)) }
    }

    // fresh share arriving while running
    OnNewIntent { i -> if (grabShare(i)) pendingShare?.let { sendEvent("onShare", it) } }

    // Checks the current activity's intent first, so a share that launched the app is still
    // collected.
    Function("takeShared") {
      grabShare(appContext.currentActivity?.intent)
      // Reads and then clears the pending value, so each share is returned once; otherwise returns
      // null.
      val s = pendingShare; pendingShare = null; s   // Map or null
    }

    // Only the notification listener is unset here; the other callbacks assigned in OnCreate stay
    // in place.
    OnDestroy { NotifService.listener = null }

    Function("isEnabled") {
      // The secure setting is a colon-separated list of flattened component names, and an exact
      // match on this service counts as enabled.
      val flat = Settings.Secure.getString(ctx.contentResolver, "enabled_notification_listeners") ?: ""
      val me = ComponentName(ctx, NotifService::class.java).flattenToString()
      flat.split(":").contains(me)
    }

    // keyboard service credentials
    Function("setKbAuth") { ak: String, sk: String -> KeyboardService.setAuth(ctx, ak, sk) }
    Function("isKeyboardEnabled") { KeyboardService.enabled(ctx) }
    Function("getKbLangs") { KeyboardService.kbLangs(ctx) }
    Function("setKbLangs") { langs: List<String> -> KeyboardService.setKbLangs(ctx, langs) }
    Function("clearPinyinLearned") { KeyboardService.clearLearned(ctx) }
    Function("getPinyinFuzzy") { KeyboardService.fuzzy(ctx) }
    Function("setPinyinFuzzy") { on: Boolean -> KeyboardService.setFuzzy(ctx, on) }
    // 自動翻譯
    Function("getKbAutoTranslate") { KeyboardService.autoTranslate(ctx) }
    Function("setKbAutoTranslate") { on: Boolean -> KeyboardService.setAutoTranslate(ctx, on) }
    // 語音停頓
    Function("getKbVoiceSilence") { KeyboardService.voiceSilence(ctx) }
    Function("setKbVoiceSilence") { ms: Int -> KeyboardService.setVoiceSilence(ctx, ms) }
    // The default input method is stored as "package/class", so a prefix match on this app's
    // package shows that one of its keyboards is the default.
    Function("isKeyboardDefault") { (Settings.Secure.getString(ctx.contentResolver, "default_input_method") ?: "").startsWith(ctx.packageName + "/") }
    Function("startPcm") { PcmMic.start() }
    Function("startPcmRaw") { PcmMic.start(true) }
    Function("stopPcm") { PcmMic.stop() }

    // async: the result arrives via callback
    AsyncFunction("offlineStatus") { promise: Promise -> Offline.status(ctx) { promise.resolve(it) } }
    // The promise resolves with whatever value Offline.download passes to its callback.
    AsyncFunction("offlineDownload") { lang: String, promise: Promise -> Offline.download(ctx, lang) { promise.resolve(it) } }
    // download the English pack when on Wi-Fi; fire-and-forget
    Function("offlineAuto") { if (Offline.onWifi(ctx)) Offline.download(ctx, "en") { } }
    // start continuous offline recognition
    Function("offlineStart") { lang: String -> Offline.start(ctx, lang) }
    // single-utterance offline recognition
    Function("offlineListenOnce") { lang: String -> Offline.start(ctx, lang, true, false) }
    AsyncFunction("offlineTranslate") { text: String, from: String, to: String, promise: Promise ->
      Offline.translate(text, from, to) { promise.resolve(it) }
    }
    Function("offlineStop") { Offline.stop() }

    // floating subtitle overlay (SYSTEM_ALERT_WINDOW)
    Function("overlayCan") { SubtitleService.canDraw(ctx) }
    // Opens the overlay-permission screen for this package. NEW_TASK is required because ctx is
    // not an activity.
    Function("overlayAsk") {
      ctx.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + ctx.packageName))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
    Function("overlayStart") {
      val i = Intent(ctx, SubtitleService::class.java)
      // From API 26 a service that runs in the foreground must be started with
      // startForegroundService.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i) else ctx.startService(i)
    }
    Function("overlayText") { title: String, text: String -> SubtitleService.setText(title, text) }
    // While a capture is alive the service is only told to pause, which keeps the projection;
    // otherwise the service is stopped.
    Function("overlayStop") {
      if (PlaybackCapture.alive()) ctx.startService(Intent(ctx, SubtitleService::class.java).putExtra("pause", true))
      else ctx.stopService(Intent(ctx, SubtitleService::class.java))
      null
    }

    // request (or abandon) transient audio focus that lets other audio duck
    Function("duck") { on: Boolean ->
      val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
      // Below API 26 this does nothing, and JS receives null either way.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // A second duck(true) replaces the stored request, so only the most recent one is
        // abandoned later.
        if (on) am.requestAudioFocus(AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
          .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANT).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
          .build().also { duckReq = it })
        else duckReq?.let { am.abandonAudioFocusRequest(it); duckReq = null }
      }
      null
    }

    // ---- playback capture (MediaProjection -> foreground service) ----
    Function("captureSupported") { PlaybackCapture.supported() }
    // Resolves false immediately when no activity is available or capture is unsupported, because
    // the consent prompt needs an activity.
    AsyncFunction("captureStart") { overlay: Boolean, title: String, promise: Promise ->
      val act = appContext.currentActivity
      if (act == null || !PlaybackCapture.supported()) { promise.resolve(false); return@AsyncFunction }
      // a capture is still alive: undo the pause instead of prompting again
      if (PlaybackCapture.alive()) {
        // Clearing the flag before the resume intent is sent undoes what captureStop set.
        PlaybackCapture.paused = false
        val i = Intent(ctx, SubtitleService::class.java).putExtra("resume", true)
          .putExtra("overlay", overlay).putExtra("title", title)
          .putExtra("text", "正在把手機播放的聲音翻成中文;點這裡回到 ValriTo")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i) else ctx.startService(i)
        promise.resolve(true)
        return@AsyncFunction
      }
      // These three values bridge to OnActivityResult. A second call before the result arrives
      // replaces the stored promise.
      capturePromise = promise
      captureOverlay = overlay
      captureTitle = title
      val mpm = ctx.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
      // API 34 and later build the consent intent with a config for the default display. The code
      // 7311 must match the check in OnActivityResult.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) act.startActivityForResult(mpm.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay()), 7311)
      else act.startActivityForResult(mpm.createScreenCaptureIntent(), 7311)
    }
    // pause only; SubtitleService keeps the capture alive
    Function("captureStop") {
      // The capture stays alive and is only flagged and paused; does nothing when no capture
      // exists.
      if (PlaybackCapture.alive()) {
        PlaybackCapture.paused = true
        ctx.startService(Intent(ctx, SubtitleService::class.java).putExtra("pause", true))
      }
      null
    }

    // screen-capture consent result -> start SubtitleService with the projection
    OnActivityResult { _, payload ->
      if (payload.requestCode == 7311) {
        // The promise is detached first, so a repeated result cannot resolve it a second time.
        val promise = capturePromise; capturePromise = null
        val data = payload.data
        if (payload.resultCode == Activity.RESULT_OK && data != null) {
          // The consent result is placed in PlaybackCapture.pendingResult before the service is
          // started with the capture extra.
          PlaybackCapture.pendingResult = Pair(payload.resultCode, data)
          // The promise resolves with whatever value SubtitleService passes to onCaptureStarted,
          // not simply when the service starts.
          SubtitleService.onCaptureStarted = { promise?.resolve(it) }
          val i = Intent(ctx, SubtitleService::class.java).putExtra("capture", true)
            .putExtra("overlay", captureOverlay).putExtra("title", captureTitle)
            .putExtra("text", "正在把手機播放的聲音翻成中文;點這裡回到 ValriTo")
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i) else ctx.startService(i)
        } else promise?.resolve(false)
      }
    }

    // start SubtitleService without the overlay, showing the given title and text
    Function("bgListenStart") { title: String, text: String ->
      val i = Intent(ctx, SubtitleService::class.java).putExtra("overlay", false).putExtra("title", title).putExtra("text", text)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i) else ctx.startService(i)
    }
    // The argument true lets the task move back even when the current activity is not its root.
    Function("toBackground") { appContext.currentActivity?.moveTaskToBack(true) }

    // mute/unmute the PCM stream
    Function("mutePcm") { m: Boolean -> PcmMic.muted = m }

    // keep the screen on while enabled
    Function("keepAwake") { on: Boolean ->
      appContext.currentActivity?.let { act ->
        act.runOnUiThread {
          // Window flags must be changed on the UI thread, so the change is posted there; does
          // nothing when no activity is present.
          if (on) act.window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
          else act.window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
      }
    }
    // keyboard input method setting
    Function("getKbMethod") {
      KeyboardService.method(ctx)
    }
    Function("setKbMethod") { id: String ->
      KeyboardService.setMethod(ctx, id)
    }
    Function("openKeyboardSettings") {
      ctx.startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
    // open the Contacts "new contact" screen prefilled with the given fields; the user reviews and saves
    Function("addPhoneContact") { name: String, phone1: String, phone2: String, email: String, company: String, jobTitle: String, notes: String ->
      val i = Intent(ContactsContract.Intents.Insert.ACTION, ContactsContract.Contacts.CONTENT_URI)
      // The name is always set, even when empty; every other field is added only when it is
      // non-empty.
      i.putExtra(ContactsContract.Intents.Insert.NAME, name)
      // The first number is typed as mobile and the second as work.
      if (phone1.isNotEmpty()) { i.putExtra(ContactsContract.Intents.Insert.PHONE, phone1); i.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) }
      if (phone2.isNotEmpty()) { i.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, phone2); i.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK) }
      if (email.isNotEmpty()) i.putExtra(ContactsContract.Intents.Insert.EMAIL, email)
      if (company.isNotEmpty()) i.putExtra(ContactsContract.Intents.Insert.COMPANY, company)
      if (jobTitle.isNotEmpty()) i.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, jobTitle)
      if (notes.isNotEmpty()) i.putExtra(ContactsContract.Intents.Insert.NOTES, notes)
      i.putExtra("finishActivityOnSaveCompleted", true)   // back to the app after the user saves
      // Uses the current activity when there is one; otherwise starts from the context with
      // NEW_TASK, which a non-activity context requires.
      appContext.currentActivity?.startActivity(i) ?: ctx.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      true
    }
    // open the system input-method (keyboard) picker
    Function("pickKeyboard") {
      (ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager)
        .showInputMethodPicker()
    }

    // Notification listener
    Function("openSettings") {
      ctx.startActivity(Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
    Function("getRecent") {
      // Each entry of the stored array is converted to a map for JS; an empty array gives an empty
      // list.
      val arr = NotifService.load(ctx)
      (0 until arr.length()).map { NotifService.toMap(arr.getJSONObject(it)) }
    }
    AsyncFunction("reply") { key: String, text: String -> NotifService.reply(ctx, key, text) }
    Function("clear") { NotifService.clear(ctx) }
    Function("copyAndOpen") { text: String, appName: String, key: String -> NotifService.copyAndOpen(ctx, text, appName, key) }

    Function("setForeground") { on: Boolean -> NotifService.appInForeground = on }

    // start the voice service with the given token and API base
    Function("startVoice") { token: String, apiBase: String ->
      VoiceService.token = token; VoiceService.apiBase = apiBase
      val i = Intent(ctx, VoiceService::class.java)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i) else ctx.startService(i)
    }
    Function("stopVoice") { ctx.stopService(Intent(ctx, VoiceService::class.java)) }
    Function("isVoiceOn") { VoiceService.running }

    Function("isNotifyOn") { NotifService.notifyOn(ctx) }
    Function("setSmsTranslate") { on: Boolean, token: String, base: String -> NotifService.setSms(ctx, on, token, base) }
    Function("isSmsTranslateOn") { NotifService.smsOn(ctx) }
    Function("setNotifyOn") { on: Boolean -> NotifService.setNotifyOn(ctx, on) }
    Function("getOffApps") { NotifService.offApps(ctx).toList() }
    Function("setOffApps") { names: List<String> -> NotifService.setOffApps(ctx, names) }
    // Copies the log while holding its lock, so JS gets a snapshot that later writes cannot
    // change.
    Function("voiceLog") { synchronized(VoiceService.log) { VoiceService.log.toList() } }

    // ask for POST_NOTIFICATIONS (Android 13+); no-op on older versions
    Function("requestNotifyPermission") {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // Request code 7101 is used for the prompt; no result reaches JS, and nothing happens when
        // no activity exists.
        appContext.currentActivity?.requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 7101)
      }
    }
  }
}
