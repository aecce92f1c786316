package expo.modules.notiflistener

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Display
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Foreground service serving two independent jobs:
 *
 * 1. Overlay subtitles: a DRAGGABLE, touch-receiving floating box drawn over
 *    ALL apps (TYPE_APPLICATION_OVERLAY).
 * 2. Playback audio capture: when started with capture=true it promotes itself to
 *    mediaProjection mode (API 29+) and starts PlaybackCapture. It can run WITHOUT
 *    the overlay (overlay=false).
 */
class SubtitleService : Service() {
  private val main = Handler(Looper.getMainLooper())
  private var wm: WindowManager? = null
  private var box: LinearLayout? = null
  private var tvZh: TextView? = null
  private var tvOrig: TextView? = null
  private var lp: WindowManager.LayoutParams? = null
  private var notif: Notification.Builder? = null
  // Per-orientation saved position so portrait & landscape each keep their own
  // place. Set when the user finishes a drag; restored on rotation/layout.
  private var portPos: Pair<Int, Int>? = null
  private var landPos: Pair<Int, Int>? = null

  companion object {
    var instance: SubtitleService? = null
    fun canDraw(ctx: Context): Boolean = Settings.canDrawOverlays(ctx)

    // Set before startService() to learn whether PlaybackCapture started.
    var onCaptureStarted: ((ok: Boolean) -> Unit)? = null

    // Called when the user taps the overlay X, before the service stops itself.
    var onClosed: (() -> Unit)? = null

    fun setText(zh: String, orig: String) {
      // Safe to call from any thread; the update is posted to the main looper. Does nothing while
      // no service instance exists.
      instance?.let { s -> s.main.post { s.show(zh, orig) } }
    }
  }

  private val hideTask = Runnable {
    tvZh?.alpha = 0.6f
    tvOrig?.visibility = View.GONE
  }

  // Real screen size of the default display.
  private fun screen(): Pair<Int, Int> {
    val dm = getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    val d = dm.getDisplay(Display.DEFAULT_DISPLAY)
    val m = DisplayMetrics()
    @Suppress("DEPRECATION") d.getRealMetrics(m)
    return Pair(m.widthPixels, m.heightPixels)
  }
  /**
   * Uses the real pixel size, not the configuration orientation; a square screen counts as
   * portrait.
   */
  private fun isLand(): Boolean { val s = screen(); return s.first > s.second }

  // Relayout on configuration changes (incl. rotation).
  // Debounced since rotation can deliver several events in a row.
  override fun onConfigurationChanged(c: Configuration) {
    super.onConfigurationChanged(c)
    main.removeCallbacks(relayoutTask)
    main.postDelayed(relayoutTask, 250)
  }
  private val relayoutTask = Runnable { relayout() }

  // Recompute the panel width + position for the CURRENT real screen size.
  // Idempotent (safe to call immediately, not only after a debounce). Called
  // from multiple triggers (configuration change, display change, overlay
  // creation) so one missed event doesn't leave the panel stuck at the wrong
  // size/position.
  private fun relayout() {
    // No-op until the overlay exists and again after removeOverlay clears these, so a debounced
    // relayout arriving after a pause does nothing.
    val b = lp ?: return; val v = box ?: return; val w = wm ?: return
    val s = screen(); val sw = s.first; val sh = s.second
    val land = sw > sh
    // Responsive width: 60% in landscape, near full-width in portrait.
    b.width = if (land) (sw * 0.6).toInt() else (sw - dp(24))
    // Fails if the view is no longer attached; the position step is then skipped too.
    try { w.updateViewLayout(v, b) } catch (e: Exception) { return }
    // Positioning runs after the width update has been laid out, so v.height already reflects the
    // new width when the y default and clamp use it.
    v.post {
      val saved = if (land) landPos else portPos
      if (saved != null) {
        // User positioned for THIS orientation before — reuse it.
        b.x = saved.first; b.y = saved.second
      } else if (land) {
        // Landscape default: horizontally centered, low.
        b.x = (sw - b.width) / 2; b.y = sh - v.height - dp(18)
      } else {
        // Portrait default: left, lower-middle.
        b.x = dp(12); b.y = (sh * 0.62).toInt()
      }
      b.x = b.x.coerceIn(0, maxOf(0, sw - b.width))
      // maxOf(0, ...) keeps the range valid when the panel is wider or taller than the screen,
      // since coerceIn throws if min exceeds max. Example: sw=1080, width=1056 gives x in 0..24.
      b.y = b.y.coerceIn(0, maxOf(0, sh - v.height))
      try { w.updateViewLayout(v, b) } catch (_: Exception) {}
    }
  }

  private fun dp(v: Number) = TypedValue.applyDimension(
    TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

  override fun onBind(i: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    instance = this
    val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // The channel is created only once; IMPORTANCE_LOW posts without sound.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel("valrito_sub") == null)
      nm.createNotificationChannel(NotificationChannel("valrito_sub", "浮動字幕", NotificationManager.IMPORTANCE_LOW))
    val n = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, "valrito_sub") else Notification.Builder(this)
    val tap = packageManager.getLaunchIntentForPackage(packageName)
    // Android 12+ requires an explicit mutability flag on PendingIntents.
    val pi = PendingIntent.getActivity(this, 0, tap, PendingIntent.FLAG_IMMUTABLE)
    n.setSmallIcon(applicationInfo.icon).setContentTitle("浮動字幕開啟中")
      .setContentText("影片的聲音會即時翻成中文字幕;點這裡回到 ValriTo")
      .setOngoing(true).setContentIntent(pi)
    notif = n
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
      // The microphone type is declared from the start; the capture branch re-declares it combined
      // with media projection.
      startForeground(7103, n.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
    else startForeground(7103, n.build())
  }

  private fun removeOverlay() {
    try { box?.let { wm?.removeView(it) } } catch (_: Exception) {}
    box = null; tvZh = null; tvOrig = null; lp = null
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent?.getBooleanExtra("pause", false) == true) {
      // Remove the overlay but KEEP this service alive as the audio-capture
      // foreground holder, so PlaybackCapture keeps running. Turn the
      // notification into a tappable "回到 ValriTo" reminder.
      removeOverlay()
      notif?.setContentTitle("ValriTo")?.setContentText("點這裡回到 ValriTo")
      notif?.let { (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(7103, it.build()) }
      // Release the service after 10 minutes in this state rather than run
      // invisibly forever. Re-issuing the command resets this countdown.
      main.removeCallbacks(releaseTask)
      // 10 × 60,000 ms = 600,000 ms.
      main.postDelayed(releaseTask, 10 * 60_000L)
      // The pause branch returns early, so no overlay is re-added and capture is not restarted.
      return START_NOT_STICKY
    }
    // A fresh launch invalidates any pending "auto-release after pause" timer.
    main.removeCallbacks(releaseTask)

    // Default to overlay ON so a plain subtitle launch (no `overlay` extra)
    // still shows the pill.
    val wantOverlay = intent?.getBooleanExtra("overlay", true) ?: true
    val title = intent?.getStringExtra("title")
    if (title != null) {
      notif?.setContentTitle(title)?.setContentText(intent?.getStringExtra("text") ?: "")
      (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(7103, notif!!.build())
    }
    if (intent?.getBooleanExtra("capture", false) == true) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        startForeground(7103, notif!!.build(),
          ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
          ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
      else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        startForeground(7103, notif!!.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
      val ok = PlaybackCapture.start(this)
      // Report whether PlaybackCapture started.
      onCaptureStarted?.invoke(ok)
      // One-shot: cleared after reporting, so a later capture start only reports if a new callback
      // is set.
      onCaptureStarted = null
    }
    // The box check keeps repeated start commands from adding a second panel.
    if (wantOverlay && box == null) addOverlay()
    return START_NOT_STICKY
  }

  private fun addOverlay() {
    if (!canDraw(this)) return
    val w = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    wm = w
    val panel = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(dp(14), dp(10), dp(14), dp(10))
      background = GradientDrawable().apply {
        // Alpha 200 of 255 is roughly 78% opaque.
        setColor(Color.argb(200, 0, 0, 0)); cornerRadius = dp(14).toFloat()
      }
    }
    // top row: text + close button
    val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.TOP }
    val main = TextView(this).apply {
      setTextColor(Color.WHITE); textSize = 19f; setLineSpacing(0f, 1.15f)
      text = "🎧 在聽…播放影片就會出現字幕"
      maxLines = 4
    }
    val close = TextView(this).apply {
      text = "✕"; setTextColor(Color.argb(220, 255, 255, 255)); textSize = 18f
      setPadding(dp(12), 0, 0, dp(6))
      setOnClickListener {
        // Notify the host first, then stopSelf and let onDestroy remove the view.
        onClosed?.invoke(); stopSelf()
      }
    }
    row.addView(main, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    row.addView(close)
    val orig = TextView(this).apply {
      setTextColor(Color.argb(170, 255, 255, 255)); textSize = 12f; maxLines = 2; visibility = View.GONE
    }
    panel.addView(row); panel.addView(orig)

    val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
               else WindowManager.LayoutParams.TYPE_PHONE
    val params = WindowManager.LayoutParams(
      resources.displayMetrics.widthPixels - dp(24),
      WindowManager.LayoutParams.WRAP_CONTENT, type,
      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
      WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, // receive touches; don't take key focus
      PixelFormat.TRANSLUCENT
    ).apply { gravity = Gravity.TOP or Gravity.START; x = dp(12); y = (resources.displayMetrics.heightPixels * 0.62).toInt() }

    // Drag by the whole panel.
    var dx = 0f; var dy = 0f; var px = 0; var py = 0
    panel.setOnTouchListener { _, e ->
      when (e.action) {
        // Returning true here is what delivers the following MOVE and UP events to this listener.
        MotionEvent.ACTION_DOWN -> { dx = e.rawX; dy = e.rawY; px = params.x; py = params.y; true }
        MotionEvent.ACTION_MOVE -> {
          // Adds the finger's travel since ACTION_DOWN to the start position. Raw coordinates are
          // screen-relative, so moving the window under the finger doesn't skew the delta.
          params.x = px + (e.rawX - dx).toInt(); params.y = py + (e.rawY - dy).toInt()
          try { w.updateViewLayout(panel, params) } catch (_: Exception) {}; true
        }
        // Finishing a drag = intent to set the position for THIS orientation.
        MotionEvent.ACTION_UP -> {
          // Saved unclamped; relayout clamps it when it is restored.
          if (isLand()) landPos = Pair(params.x, params.y) else portPos = Pair(params.x, params.y)
          true
        }
        else -> false
      }
    }
    // If adding fails, box stays null, so the next start command with an overlay tries again; the
    // display listener is not registered in that case.
    try { w.addView(panel, params) } catch (e: Exception) { return }
    box = panel; tvZh = main; tvOrig = orig; lp = params
    // Listen to display changes and snap immediately.
    val dm = getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    // this.main is the Handler field; a bare main here would resolve to the TextView declared
    // above and fail to compile.
    dm.registerDisplayListener(displayListener, this.main)
    relayout()
  }

  // Watches the default display so any rotation re-fits this overlay.
  // Debounced since rotation fires several events in a row — we only reflow
  // once it settles.
  private val displayListener = object : DisplayManager.DisplayListener {
    override fun onDisplayChanged(displayId: Int) {
      if (displayId != Display.DEFAULT_DISPLAY) return
      main.removeCallbacks(relayoutTask)
      main.postDelayed(relayoutTask, 200)
    }
    override fun onDisplayAdded(displayId: Int) {}
    override fun onDisplayRemoved(displayId: Int) {}
  }

  private fun show(zh: String, orig: String) {
    tvZh?.text = zh; tvZh?.alpha = 1f
    // The original line is shown only when it adds something: not blank and not identical to the
    // translation.
    tvOrig?.text = orig; tvOrig?.visibility = if (orig.isBlank() || orig == zh) View.GONE else View.VISIBLE
    main.removeCallbacks(hideTask)
    // After 12 seconds without a new line, dim the caption and hide the
    // original text; the next utterance simply replaces the text.
    main.postDelayed(hideTask, 12000)
  }

  override fun onDestroy() {
    PlaybackCapture.stop()
    main.removeCallbacks(hideTask)
    main.removeCallbacks(relayoutTask)
    main.removeCallbacks(releaseTask)
    try { val dm = getSystemService(Context.DISPLAY_SERVICE) as DisplayManager; dm.unregisterDisplayListener(displayListener) } catch (_: Exception) {}
    try { box?.let { wm?.removeView(it) } } catch (_: Exception) {}
    box = null
    // Clearing instance makes later setText calls no-ops.
    instance = null
    super.onDestroy()
  }

  // See the pause branch in onStartCommand: stops the service once the idle
  // period after a pause has passed.
  private val releaseTask = Runnable { stopSelf() }
}
