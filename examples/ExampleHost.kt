// The example host: plays the app's JavaScript (through the Expo stand-in) and the phone's part
// (Android and its user, on Robolectric) for one script file. Not a test: `./example SCRIPT` runs it
// alone (Maven profile "example"); README.md describes the script lines.
package examples

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Icon
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.projection.IMediaProjection
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.os.Process
import android.os.UserHandle
import android.provider.Settings
import android.service.notification.StatusBarNotification
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.text.InputType
import android.text.Selection
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputBinding
import android.view.inputmethod.InputMethod
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import android.view.inputmethod.InputMethodSession
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.events.OnActivityResultPayload
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.notiflistener.KeyboardService
import expo.modules.notiflistener.NotifListenerModule
import expo.modules.notiflistener.NotifService
import expo.modules.notiflistener.Offline
import java.io.File
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.time.Duration
import java.util.IdentityHashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowWindowManagerImpl
import standin.StandInServer

/**
 * Runs as a Robolectric test class but is driven by one script: run() reads each line, step()
 * sends it either to the module as a JavaScript call or to a phone action, and settle() then pumps
 * the main looper and polls android() until the output goes quiet. The fields below are shared
 * between these steps and android(), which compares them against the shadows to print only what is
 * new.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {

    /**
     * The Robolectric application; every system service, shadow and receiver below is reached
     * through it.
     */
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: Activity
    private lateinit var def: ModuleDefinitionData
    private lateinit var server: StandInServer
    private lateinit var dir: File
    /**
     * Put in place of $TOKEN in script lines and given to StandInServer, so scripts can send the
     * same value the server expects.
     */
    private val token = "example-token"

    // Android's side: services the module started, the one notification listener, the keyboard.
    private val services = LinkedHashMap<String, ServiceController<out Service>>()
    /**
     * Raised before every startCommand, so each delivered start carries a distinct, growing start
     * id.
     */
    private var startId = 0
    /**
     * How many entries of the shadow's started-services list android() has already handled; the
     * list only grows, so dropping this many leaves the new starts.
     */
    private var startedSeen = 0
    /**
     * Built and connected on the first notify line and reused afterwards, so every posted
     * notification reaches one listener instance.
     */
    private var listener: NotifService? = null
    private var kb: KeyboardService? = null
    private var kbView: View? = null
    private var field: EditText? = null
    private var session: InputMethodSession? = null
    /**
     * Last selection reported to the input method, as selection start, end, composing start,
     * composing end; -1 means no composing span.
     */
    private var selection = listOf(0, 0, -1, -1)
    private lateinit var screen: LinearLayout
    /**
     * Notifications already printed, keyed by identity, so a notification object is reported once
     * even if the manager keeps returning it.
     */
    private val seenNotes = IdentityHashMap<Notification, Boolean>()
    /**
     * Per TextToSpeech instance, how many spoken texts were already printed.
     */
    private val spoken = IdentityHashMap<TextToSpeech, Int>()
    /**
     * Instances whose init callback has been delivered, so onInit runs once per instance.
     */
    private val ttsReady = IdentityHashMap<TextToSpeech, Boolean>()
    /**
     * Raised per shared file, so every share gets its own content URI.
     */
    private var shares = 0
    /**
     * Raised per posted notification; the value is the notification id and the request code of its
     * PendingIntents, keeping them apart.
     */
    private var notes = 0
    /**
     * Raised per registerAudioPolicy call so each policy gets its own non-null id.
     */
    private var policies = 0
    /**
     * Overlay text last printed; android() prints the overlay again only when this differs.
     */
    private var overlaySeen = ""
    /**
     * Audio focus requests and abandonments already reported, by identity.
     */
    private val focusSeen = IdentityHashMap<Any, Boolean>()
    /**
     * Last keep-screen-on state per window name ("app", "keyboard"); a missing entry counts as
     * off.
     */
    private val screenOn = HashMap<String, Boolean>()

    // PCM waiting to be read by the microphone and by the playback capture.
    private val micPcm = Pcm()
    /**
     * Read by records whose source is REMOTE_SUBMIX; every other record reads micPcm.
     */
    private val capturePcm = Pcm()

    // The host's own output; what the framework prints by itself (System.out, System.err) is
    // dropped, and an uncaught exception is told in one line.
    private val stdout = System.out
    /**
     * Kept before run() replaces System.out and System.err, and put back at the end.
     */
    private val stderr = System.err
    /**
     * Synchronized because receivers, promise callbacks and the uncaught-exception handler can
     * print from other threads; once closed is set, nothing is printed.
     */
    private fun out(s: String) = synchronized(this) { if (!closed) { stdout.println(s); stdout.flush() } }

    @Test
    fun run() {
        // A blank property, or one beginning with "$", counts as no script.
        val script = File(System.getProperty("script")?.takeIf { it.isNotBlank() && !it.startsWith("$") }
            ?: error("no script: run ./example SCRIPT"))
        dir = script.absoluteFile.parentFile
        // Models are looked up under the parent folder of the stubs directory (default "stubs" in
        // the working directory), in examples/models.
        val base = File(System.getProperty("stubs.dir") ?: "stubs").absoluteFile.parentFile
        // Both streams are silenced before setUp so that framework output during setup is dropped
        // too; out() still writes through the saved stdout.
        System.setOut(java.io.PrintStream(java.io.OutputStream.nullOutputStream()))
        System.setErr(java.io.PrintStream(java.io.OutputStream.nullOutputStream()))
        // Any thread's uncaught exception becomes a single "! thread: exception" line instead of a
        // stack trace.
        Thread.setDefaultUncaughtExceptionHandler { t, e -> out("! ${t.name}: $e") }
        setUp(File(base, "examples/models"))
        try {
            // Blank and "#" lines are skipped; a failing line prints one "!" line and the script
            // goes on, and settle() after every line lets Android's reactions print before the
            // next echo.
            for (raw in script.readLines()) {
                val line = raw.trim()
                if (line.isEmpty() || line.startsWith("#")) continue
                val l = line.replace("\$SERVER", server.url).replace("\$TOKEN", token)
                out("> $l")
                try { step(l) } catch (e: Throwable) { out("! ${e.javaClass.simpleName}: ${e.message}") }
                settle()
            }
        } finally {
            // The app goes away: its services end, and nothing more is printed.
            services.values.forEach { it.destroy() }
            settle()
            // Set before the module's onDestroy, so output during teardown is dropped and Feed
            // reads waiting for sound give up.
            closed = true
            def.onDestroy?.invoke()
            server.stop()
            System.setOut(stdout)
            System.setErr(stderr)
        }
    }

    /**
     * Order matters: the audio policy proxy and the record source provider must be in place before
     * the module creates any AudioRecord, and Offline.modelBase must point at the server before
     * the module's onCreate runs.
     */
    private fun setUp(models: File) {
        // The phone has a speech recognizer and a microphone whose samples come from `mic`/`capture`.
        val rec = ComponentName("com.example.speech", "com.example.speech.Recognizer")
        // Makes a speech recognition service resolvable through the package manager by the
        // RecognitionService intent filter.
        shadowOf(app.packageManager).addServiceIfNotPresent(rec)
        shadowOf(app.packageManager).addIntentFilterForService(rec, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        acceptCapturePolicies()
        // Every AudioRecord gets its own Feed; a REMOTE_SUBMIX record reads the "capture" sound,
        // any other source reads the "mic" sound.
        ShadowAudioRecord.setSourceProvider { r ->
            Feed(r, if (r.audioSource == MediaRecorder.AudioSource.REMOTE_SUBMIX) capturePcm else micPcm)
        }
        // The chat apps receive the replies sent through their notifications' reply actions.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                // The module's reply fills RemoteInput results into the intent; the text sits
                // under REPLY_KEY, and pkg and chat come from the extras notify() put there.
                val text = RemoteInput.getResultsFromIntent(i)?.getCharSequence(REPLY_KEY)
                out("[${i.getStringExtra("pkg")}] receives reply in ${i.getStringExtra("chat")}: $text")
            }
        }
        app.registerReceiver(receiver, IntentFilter(REPLY), Context.RECEIVER_EXPORTED)

        // setup() runs the activity through create, start and resume, so AppContext gets a live
        // activity.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        screen = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        activity.setContentView(screen)

        // The model download site: every folder of examples/models/ zipped as NAME.zip.
        val zips = File(app.cacheDir, "example-zips").apply { mkdirs() }
        // Every subfolder becomes NAME.zip; if the models folder is missing, listFiles gives null
        // and no zips are made.
        models.listFiles()?.filter { it.isDirectory }?.forEach { zip(it, File(zips, it.name + ".zip")) }
        server = StandInServer(0, token, zips).start()
        Offline.modelBase = "${server.url}/models"

        val m = NotifListenerModule()
        m.appContext = AppContext(app, activity)
        // Every event the module sends is printed with its body as JSON.
        m.onEvent = { n, b -> out("event $n ${js(b)}") }
        def = m.definition()
        def.onCreate?.invoke()
        out("host: server ${server.url}, token $token")
    }

    /**
     * A line like foo(1, "x") is a JavaScript call: the name must be an identifier and the
     * parentheses must close the line; any other line is a command word followed by its arguments.
     */
    private fun step(l: String) {
        Regex("^([A-Za-z_]\\w*)\\((.*)\\)$").find(l)?.let { return call(it.groupValues[1], it.groupValues[2]) }
        // With no space the whole line is the command and rest is empty.
        val cmd = l.substringBefore(' ')
        val rest = l.substringAfter(' ', "").trim()
        when (cmd) {
            "notify" -> notify(rest.substringBefore(' '), JSONObject(rest.substringAfter(' ', "{}")))
            "share" -> share(rest.substringBefore(' '), rest.substringAfter(' ', ""))
            "consent" -> def.onActivityResult!!(activity, if (rest == "allow")
                OnActivityResultPayload(7311, Activity.RESULT_OK, Intent().putExtras(Bundle().apply { putBinder(PROJECTION, projection()) }))
                else OnActivityResultPayload(7311, Activity.RESULT_CANCELED, null))
            "allow" -> allow(rest, true)
            "deny" -> allow(rest, false)
            "speak" -> speak()
            "hear" -> hear(rest)
            "mic" -> feed(micPcm, rest)
            "capture" -> feed(capturePcm, rest)
            "wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(rest.toLong()))
            "keyboard" -> keyboard(rest.split(Regex("\\s+")))
            "tap" -> if (rest.startsWith("overlay ")) words(rest.removePrefix("overlay ")).forEach {
                // Each word (a quoted string counts as one) is looked up in the overlay windows in
                // order and tapped.
                tap(find(it, overlays()) ?: error("no visible \"$it\" on the overlay")) }
                else words(rest).forEach { tap(find(it, listOf(kbView ?: error("no keyboard open"))) ?: error("no visible \"$it\" on the keyboard")) }
            "type" -> rest.forEach { c -> tap((if (c == ' ') spaceKey() else key(c)) ?: error("no key for '$c'")) }
            "copy" -> (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                .setPrimaryClip(ClipData.newPlainText("copied", unquote(rest)))
            "field" -> out("field: ${js(field?.text?.toString())}")
            "show" -> show(rest == "all")
            else -> error("unknown line: $cmd")
        }
    }

    // ---- the app's JavaScript ----

    private fun call(name: String, json: String) {
        // Wrapping the argument text in brackets parses a comma list as a JSON array; foo() gives
        // no arguments, and JSON null becomes Kotlin null.
        val a = JSONArray("[$json]")
        val args = (0 until a.length()).map { a.get(it).takeIf { v -> v != JSONObject.NULL } }
        // The callback prints the result or error whenever the promise settles, even after the
        // wait below has given up.
        val p = Promise { v, err -> out(if (err != null) "$name -> error $err" else "$name -> ${js(v)}") }
        def.call(name, args, p)
        // An AsyncFunction answers once its promise settles; one that waits for the phone (a
        // consent) prints its answer later.
        val end = System.currentTimeMillis() + 5000
        // Polls for up to 5 s, each round letting Android settle until 50 ms pass quietly; a call
        // still unanswered is marked pending and its answer appears later.
        while (!p.settled && System.currentTimeMillis() < end) { settle(50); Thread.sleep(10) }
        if (!p.settled) out("$name … (pending)")
    }

    // ---- the phone's part ----

    private fun notify(pkg: String, o: JSONObject) {
        // The listener is created and connected only once.
        val listener = listener ?: Robolectric.buildService(NotifService::class.java).create().get()
            .also { it.onListenerConnected(); listener = it }
        val title = o.optString("title")
        // The chat name defaults to the title; the conversation title extra below is set only when
        // "chat" is given.
        val chat = o.optString("chat", title)
        val id = ++notes
        val b = Notification.Builder(app, "chat").setSmallIcon(android.R.drawable.sym_def_app_icon)
            .setContentTitle(title).setContentText(o.optString("text")).setWhen(o.optLong("time", System.currentTimeMillis()))
            .setContentIntent(PendingIntent.getActivity(app, id, Intent(Intent.ACTION_VIEW,
                Uri.parse("$pkg://chat/" + Uri.encode(chat))).setPackage(pkg), PendingIntent.FLAG_IMMUTABLE))
        val ex = Bundle()
        if (o.has("chat")) ex.putCharSequence(Notification.EXTRA_CONVERSATION_TITLE, chat)
        if (o.optBoolean("group")) ex.putBoolean(Notification.EXTRA_IS_GROUP_CONVERSATION, true)
        if (o.has("big")) ex.putCharSequence(Notification.EXTRA_BIG_TEXT, o.optString("big"))
        if (o.has("picture")) ex.putParcelable(Notification.EXTRA_PICTURE, picture(o.optString("picture")))
        b.addExtras(ex)
        // A summary notification is grouped under the package name.
        if (o.optBoolean("summary")) b.setGroup(pkg).setGroupSummary(true)
        if (o.optBoolean("reply")) {
            // Mutable, so the sender can add the RemoteInput results to the intent; it is a
            // broadcast to this app's REPLY receiver carrying pkg and chat.
            val pi = PendingIntent.getBroadcast(app, id, Intent(REPLY).setPackage(app.packageName)
                .putExtra("pkg", pkg).putExtra("chat", chat), PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            b.addAction(Notification.Action.Builder(Icon.createWithResource(app, android.R.drawable.ic_menu_send), "Reply", pi)
                .addRemoteInput(RemoteInput.Builder(REPLY_KEY).setLabel("Reply").build()).build())
        }
        val n = b.build()
        // Posted straight to the listener as if pkg had posted it, with id as notification id and
        // the current time as post time.
        listener.onNotificationPosted(StatusBarNotification(pkg, pkg, id, null, Process.myUid(), 0, n,
            UserHandle.getUserHandleForUid(Process.myUid()), null, System.currentTimeMillis()))
    }

    /**
     * "WxH", such as "640x480", makes a blank ARGB bitmap of that size; anything else is decoded
     * as an image file relative to the script, and an undecodable file is an error.
     */
    private fun picture(p: String): Bitmap = Regex("(\\d+)x(\\d+)").matchEntire(p)
        ?.let { Bitmap.createBitmap(it.groupValues[1].toInt(), it.groupValues[2].toInt(), Bitmap.Config.ARGB_8888) }
        ?: BitmapFactory.decodeFile(file(p).path) ?: error("not a picture: $p")

    /**
     * A "text" share sends the unquoted text as text/plain; any other kind sends a file,
     * optionally followed by its MIME type.
     */
    private fun share(kind: String, what: String) {
        val i = Intent(Intent.ACTION_SEND)
        if (kind == "text") i.setType("text/plain").putExtra(Intent.EXTRA_TEXT, unquote(what))
        else {
            // Another app's content provider hands the file out under a content URI.
            val f = file(what.substringBefore(' '))
            val uri = Uri.parse("content://com.example.gallery/shared/${++shares}/${Uri.encode(f.name)}")
            // Each open of the URI gets a fresh stream on the file, so the module can read it more
            // than once.
            shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { f.inputStream() }
            // Without a given type it is image/ plus the lowercase extension, with jpg as jpeg:
            // "a.JPG" gives image/jpeg, "b.png" image/png.
            val type = what.substringAfter(' ', "").ifEmpty { "image/" + f.extension.lowercase().replace("jpg", "jpeg") }
            i.setType(type).putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // Delivered as if the app had been opened with the share intent.
        def.onNewIntent!!(i)
    }

    /**
     * The audio service registers the playback-capture policy of an allowed projection (the
     * framework's stand-in service answers null, that is "refused"); the rest goes to it as before.
     */
    private fun acceptCapturePolicies() {
        // AudioManager caches its service in the static sService; getService is called first so
        // the real service is fetched before the field is overwritten with the proxy.
        val field = AudioManager::class.java.getDeclaredField("sService").apply { isAccessible = true }
        val real = AudioManager::class.java.getDeclaredMethod("getService").apply { isAccessible = true }.invoke(null)
        // The interface is looked up by name because the code refers to it only through
        // reflection.
        val itf = Class.forName("android.media.IAudioService")
        // The proxy answers registerAudioPolicy itself with a fresh non-null id and forwards every
        // other call to the real service, rethrowing the target's own exception instead of the
        // reflection wrapper.
        field.set(null, Proxy.newProxyInstance(itf.classLoader, arrayOf(itf)) { _, m, a ->
            if (m.name == "registerAudioPolicy") "example-capture-${++policies}"
            else try { m.invoke(real, *(a ?: arrayOf())) } catch (e: java.lang.reflect.InvocationTargetException) { throw e.targetException }
        })
    }

    /** The system's grant that comes with an allowed consent: a media projection that is valid. */
    private fun projection(): IBinder {
        // The proxy is attached to a local Binder, so code reading the binder in this process gets
        // the proxy as IMediaProjection; its boolean methods answer true, int methods 0, IBinder
        // methods the binder itself, and any other method null.
        val binder = Binder()
        val impl = Proxy.newProxyInstance(IMediaProjection::class.java.classLoader, arrayOf(IMediaProjection::class.java)) { _, m, _ ->
            when (m.returnType) {
                java.lang.Boolean.TYPE -> true
                Integer.TYPE -> 0
                IBinder::class.java -> binder
                else -> null
            }
        } as IMediaProjection
        binder.attachInterface(impl, IMediaProjection::class.java.name)
        return binder
    }

    /**
     * Each setting is given or taken back: overlay drawing, the RECORD_AUDIO permission, the
     * listener in enabled_notification_listeners, this app's keyboard in the enabled input
     * methods, and the default input method; an empty string clears the setting.
     */
    private fun allow(what: String, yes: Boolean) {
        when (what) {
            "overlay" -> ShadowSettings.setCanDrawOverlays(yes)
            "microphone" -> if (yes) shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
                else shadowOf(app).denyPermissions(android.Manifest.permission.RECORD_AUDIO)
            "notifications" -> Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
                if (yes) ComponentName(app, NotifService::class.java).flattenToString() else "")
            "keyboard" -> shadowOf(app.getSystemService(InputMethodManager::class.java)).setEnabledInputMethodInfoList(
                if (yes) listOf(InputMethodInfo(app.packageName, KeyboardService::class.java.name, "ValriTo", null)) else listOf())
            "keyboard-default" -> Settings.Secure.putString(app.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD,
                if (yes) ComponentName(app, KeyboardService::class.java).flattenToShortString() else "")
            else -> error("allow what? $what")
        }
    }

    private fun speak() {
        // Only the newest TextToSpeech instance is spoken.
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance() ?: return out("tts: nothing")
        // The engine comes up (its init callback), then every queued utterance runs to its end.
        if (ttsReady.put(tts, true) == null) shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        // Lets work queued by the init callback run, so its utterances reach the shadow before
        // they are read.
        settle()
        val all = shadowOf(tts).spokenTextList
        // Prints only texts added since the last speak line: with 3 texts and 1 seen, the 2nd and
        // 3rd are printed and 3 is stored.
        val from = spoken[tts] ?: 0
        for (s in all.drop(from)) out("tts: $s")
        if (all.size == from) out("tts: (nothing new)")
        spoken[tts] = all.size
    }

    private fun hear(what: String) {
        // Only the newest recognizer counts, and only if it is not destroyed.
        val r = ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.takeIf { !shadowOf(it).isDestroyed }
            ?: return out("speech: nobody is listening")
        val s = shadowOf(r)
        // "error 7" calls the recognizer's error callback with code 7.
        val err = Regex("error (\\d+)").matchEntire(what)
        if (err != null) return s.triggerOnError(err.groupValues[1].toInt())
        // The text after an optional "partial " is unquoted and given as the only recognition
        // result.
        val words = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(unquote(what.removePrefix("partial ")))) }
        if (what.startsWith("partial ")) return s.triggerOnPartialResults(words)
        // A full hearing runs ready, end of speech and results in this order.
        s.triggerOnReadyForSpeech(Bundle())
        s.triggerOnEndOfSpeech()
        s.triggerOnResults(words)
    }

    private fun feed(q: Pcm, path: String) {
        val b = file(path).readBytes()
        // A WAV file is fed without its 44-byte header; an odd last byte is left out.
        val from = if (b.size > 44 && String(b, 0, 4) == "RIFF") 44 else 0
        // The length is rounded down to whole 16-bit samples: a 1045-byte WAV gives bytes 44 to
        // 1044, 1000 bytes.
        q.add(b.copyOfRange(from, from + (b.size - from) / 2 * 2))
    }

    /** Sound waiting to be read: whole files are added at once, reads take from the front. */
    private class Pcm {
        private var buf = ByteArray(0)
        private var pos = 0
        /**
         * Keeps only the unread rest, appends the new bytes and wakes a take() waiting for sound.
         */
        @Synchronized fun add(b: ByteArray) { buf = buf.copyOfRange(pos, buf.size) + b; pos = 0; (this as Object).notifyAll() }
        /**
         * Waits at most 50 ms when nothing is left, then returns up to n bytes, which may be none:
         * with 10 bytes left, take(4) gives 4, then 4, then 2.
         */
        @Synchronized fun take(n: Int): ByteArray {
            if (pos == buf.size) (this as Object).wait(50)
            val k = minOf(n, buf.size - pos)
            return buf.copyOfRange(pos, pos + k).also { pos += k }
        }
    }

    /**
     * What one AudioRecord reads: the fed sound. With none fed, a read waits (a quiet room or a
     * silent player) while the record is recording and no newer record reads the same source;
     * otherwise it reads nothing.
     */
    private inner class Feed(val r: AudioRecord, val q: Pcm) : ShadowAudioRecord.AudioRecordSource {
        /**
         * The latest Feed on a queue takes it over; an older record on the same queue stops
         * waiting for sound.
         */
        init { newest[q] = this }
        private fun take(n: Int): ByteArray {
            var b = q.take(n)
            // Each empty read waits up to 50 ms; the loop ends when the host closes, a newer Feed
            // takes the queue or the record stops recording.
            while (b.isEmpty() && !closed && newest[q] === this && r.recordingState == AudioRecord.RECORDSTATE_RECORDING) b = q.take(n)
            return b
        }
        override fun readInByteArray(a: ByteArray, off: Int, n: Int, blocking: Boolean): Int =
            take(n).also { it.copyInto(a, off) }.size
        override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
            val b = take(n * 2)
            // Samples are little-endian: bytes 0x34 then 0x12 give 0x1234; the high byte is
            // shifted with its sign, so 0x00, 0x80 gives -32768.
            for (i in 0 until b.size / 2) a[off + i] = ((b[2 * i].toInt() and 0xff) or (b[2 * i + 1].toInt() shl 8)).toShort()
            return b.size / 2
        }
        override fun readInDirectBuffer(buf: ByteBuffer, n: Int, blocking: Boolean): Int {
            // A duplicate is written from position 0, so the caller's buffer position and limit
            // stay as they were.
            val b = take(n); buf.duplicate().apply { clear() }.put(b); return b.size
        }
    }
    /**
     * Concurrent because records are read on their own threads while new Feeds register.
     */
    private val newest = java.util.concurrent.ConcurrentHashMap<Pcm, Feed>()
    /**
     * Volatile, as record-reading threads and out() read it while run() sets it.
     */
    @Volatile private var closed = false

    private fun keyboard(a: List<String>) {
        // Words are input type, editor action and package; a missing or unknown type is plain text
        // and a missing or unknown action is none.
        val type = when (a.getOrElse(0) { "text" }) {
            "email" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            "password" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            "number" -> InputType.TYPE_CLASS_NUMBER
            "phone" -> InputType.TYPE_CLASS_PHONE
            "uri" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            "multiline" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            "message" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE
            else -> InputType.TYPE_CLASS_TEXT
        }
        val action = when (a.getOrElse(1) { "none" }) {
            "send" -> EditorInfo.IME_ACTION_SEND; "go" -> EditorInfo.IME_ACTION_GO
            "search" -> EditorInfo.IME_ACTION_SEARCH; "done" -> EditorInfo.IME_ACTION_DONE
            "next" -> EditorInfo.IME_ACTION_NEXT; else -> EditorInfo.IME_ACTION_NONE
        }
        // A new field in the app on screen; the system binds it to the input method and shows it.
        val f = EditText(activity).apply {
            inputType = type; imeOptions = action
            // A chat app sends the text and empties its field.
            setOnEditorActionListener { v, id, _ ->
                out("field: editor action $id with ${js(v.text.toString())}")
                // Only the send action empties the field; every action is printed and reported as
                // handled.
                if (id == EditorInfo.IME_ACTION_SEND) v.text = ""
                true
            }
        }
        // The previous field leaves the screen; the new one goes on top, full width (-1) and
        // wrap-content height (-2).
        field?.let { screen.removeView(it) }
        screen.addView(f, 0, LinearLayout.LayoutParams(-1, -2))
        f.requestFocus()
        field = f
        val info = EditorInfo()
        // The field fills info first; the package name is set after, so the third word (default
        // this app) replaces it.
        val ic = f.onCreateInputConnection(info)
        info.packageName = a.getOrElse(2) { app.packageName }
        // One KeyboardService is created and kept for all later keyboard lines.
        val s = kb ?: Robolectric.buildService(KeyboardService::class.java).create().get().also { kb = it }
        @Suppress("DEPRECATION") val im = s.onCreateInputMethodInterface() as InputMethod
        // Bind, start, then create a session; the session is kept for the selection updates
        // android() sends.
        im.bindInput(InputBinding(ic, null, 0, 0))
        im.startInput(ic, info)
        im.createSession { session = it }
        // The new field's selection is the baseline, so only later changes are reported.
        selection = selectionOf(f)
        // The input view is made once and stays below the field; later keyboard lines only restart
        // it.
        if (kbView == null) kbView = s.onCreateInputView().also { screen.addView(it, LinearLayout.LayoutParams(-1, -2)) }
        s.onStartInputView(info, false)
    }

    /**
     * True only if v and every parent up to root are VISIBLE and root is reached; a view not under
     * root gives false.
     */
    private fun visible(v: View, root: View? = kbView): Boolean {
        var p: View? = v
        while (p != null && p !== root) { if (p.visibility != View.VISIBLE) return false; p = p.parent as? View }
        return p != null
    }

    /**
     * Pre-order walk that skips a non-visible view together with its children.
     */
    private fun views(v: View?, acc: MutableList<View> = ArrayList()): MutableList<View> {
        if (v == null || v.visibility != View.VISIBLE) return acc
        acc.add(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) views(v.getChildAt(i), acc)
        return acc
    }

    /**
     * Trimmed text for a TextView, otherwise empty.
     */
    private fun label(v: View) = ((v as? TextView)?.text?.toString() ?: "").trim()

    /** A view showing the text in one of the windows `roots` (the keyboard, or the overlay). */
    private fun find(text: String, roots: List<View>): View? = roots.firstNotNullOfOrNull { root ->
        val all = views(root).filter { visible(it, root) }
        // An exact label wins over a content description, which wins over a label prefix; "Sen"
        // matches "Send" only when nothing matches exactly.
        val v = all.firstOrNull { label(it) == text } ?: all.firstOrNull { it.contentDescription?.toString() == text }
            ?: all.firstOrNull { label(it).startsWith(text) } ?: return@firstNotNullOfOrNull null
        // A text inside a clickable card: the finger lands on the card.
        var p: View? = v
        // Climbs to the nearest clickable parent below root; if there is none, the found view
        // itself is tapped.
        while (p != null && p !== root && !p.isClickable) p = p.parent as? View
        if (p != null && p !== root) p else v
    }

    /** The windows drawn over other apps (the subtitle overlay). */
    private fun overlays(): List<View> = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
        .filter { (it.layoutParams as? WindowManager.LayoutParams)?.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }

    /**
     * The order matches the new-selection and composing arguments of updateSelection.
     */
    private fun selectionOf(f: EditText): List<Int> = f.text.let {
        listOf(Selection.getSelectionStart(it), Selection.getSelectionEnd(it),
            BaseInputConnection.getComposingSpanStart(it), BaseInputConnection.getComposingSpanEnd(it))
    }

    private fun key(c: Char): View? {
        val keys = views(section(3))
        // An exact label is tried first, then one ignoring case, so typing "A" still finds a key
        // labelled "a".
        return keys.firstOrNull { label(it) == c.toString() } ?: keys.firstOrNull { label(it).equals(c.toString(), true) }
    }

    /** The space bar: the widest key of the keys' bottom row. */
    private fun spaceKey(): View? = (section(3) as? ViewGroup)?.let { k -> (k.getChildAt(k.childCount - 1) as? ViewGroup) }
        ?.let { row -> (0 until row.childCount).map { row.getChildAt(it) }.filterIsInstance<TextView>()
            .maxByOrNull { (it.layoutParams as? LinearLayout.LayoutParams)?.weight ?: 0f } }

    /**
     * Null when the keyboard is not open or has no child at index i.
     */
    private fun section(i: Int): View? = (kbView as? ViewGroup)?.takeIf { it.childCount > i }?.getChildAt(i)

    /** A finger's touch: down and up in the middle of the view (a click where it only clicks). */
    private fun tap(v: View) {
        val t = android.os.SystemClock.uptimeMillis()
        // Coordinates are in the view's own space, so the touch is dispatched straight to the
        // view.
        val x = v.width / 2f; val y = v.height / 2f
        val down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0)
        val up = MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y, 0)
        v.dispatchTouchEvent(down)
        // The clock is moved 60 ms between down and up, matching the up event's time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60))
        v.dispatchTouchEvent(up)
        down.recycle(); up.recycle()
        settle()
    }

    private fun show(all: Boolean) {
        val names = listOf("panel", "strip", "bar", "keys")
        val g = kbView as? ViewGroup ?: return out("keyboard: not open")
        for (i in 0 until g.childCount) {
            // The keys part is listed only by "show all"; children beyond the four named print as
            // "part N", and parts with no visible text are left out.
            if (names.getOrNull(i) == "keys" && !all) continue
            val texts = views(g.getChildAt(i)).filter { visible(it) }.map { label(it) }.filter { it.isNotEmpty() }
            if (texts.isEmpty()) continue
            out("${names.getOrElse(i) { "part $i" }}: ${texts.joinToString(" | ")}")
        }
    }

    // ---- Android running on ----

    /** Runs the main looper and Android's answers until nothing happened for a moment. */
    private fun settle(quiet: Long = 250) {
        val end = System.currentTimeMillis() + 10000
        var last = System.currentTimeMillis()
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - last < quiet) {
            val looper = shadowOf(Looper.getMainLooper())
            val busy = !looper.isIdle
            looper.idle()
            // android() comes first in the condition, so it runs every round.
            if (android() || busy || online()) last = System.currentTimeMillis()
            Thread.sleep(10)
        }
    }

    /** Whether some thread is in a network call (a request to the stand-in server under way). */
    private fun online(): Boolean = Thread.getAllStackTraces().any { (t, st) ->
        t !== Thread.currentThread() && !t.name.startsWith("standin") &&
            st.any { it.className.startsWith("sun.net.www.protocol.http.") || it.className == "java.net.URL" }
    }

    /** What the system does on its own: start and stop services, show screens and notifications. */
    private fun android(): Boolean {
        var did = false
        val sa = shadowOf(app)
        // Read, not taken, so that stopService still finds the service started.
        for (i in sa.allStartedServices.drop(startedSeen).also { startedSeen += it.size }) {
            did = true
            val cls = Class.forName(i.component!!.className).asSubclass(Service::class.java)
            // Each service class is built and created once; later starts of the same class go to
            // the existing instance with the new intent.
            val c = services.getOrPut(cls.name) { out("android: starts ${cls.simpleName}"); Robolectric.buildService(cls, i).create() }
            c.withIntent(i).startCommand(0, ++startId)
        }
        while (true) {
            val i = sa.nextStoppedService ?: break
            did = true
            // A stop for an untracked service is read but changes nothing.
            services.remove(i.component?.className)?.let { out("android: stops ${it.get().javaClass.simpleName}"); it.destroy() }
        }
        // Iterates over a copy, as entries are removed while looping.
        for ((k, c) in services.entries.toList()) if (shadowOf(c.get()).isStoppedBySelf) {
            did = true; services.remove(k); out("android: ${c.get().javaClass.simpleName} stopped itself"); c.destroy()
        }
        while (true) {
            val i = sa.nextStartedActivity ?: break
            did = true
            // Prints action, data, package or else component, and extras; runs of spaces from
            // missing parts are collapsed.
            out("android: opens ${i.action ?: ""} ${i.dataString ?: ""} ${i.`package` ?: i.component?.flattenToShortString() ?: ""} ${extras(i)}".replace(Regex(" +"), " ").trim())
        }
        val nm = app.getSystemService(NotificationManager::class.java)
        // Every notification in the manager is checked; identity decides whether it is new.
        for (n in shadowOf(nm).allNotifications) if (seenNotes.put(n, true) == null) {
            did = true
            val e = n.extras
            out("android: notification \"${e.getCharSequence(Notification.EXTRA_TITLE)}\" ${js((e.getCharSequence(Notification.EXTRA_BIG_TEXT) ?: e.getCharSequence(Notification.EXTRA_TEXT))?.toString())}")
        }
        // The field's text or selection changed: the system tells the input method.
        field?.let { f -> selectionOf(f).takeIf { it != selection }?.let { now ->
            did = true
            val old = selection; selection = now
            // The input method gets the old selection, the new one and the new composing span.
            session?.updateSelection(old[0], old[1], now[0], now[1], now[2], now[3])
        } }
        // Text of all visible views in all overlay windows; "gone" is printed when it becomes
        // empty.
        val ov = overlays().flatMap { r -> views(r).map { label(it) }.filter { it.isNotEmpty() } }.joinToString(" | ")
        if (ov != overlaySeen) { did = true; out(if (ov.isEmpty()) "overlay: gone" else "overlay: $ov"); overlaySeen = ov }
        // Audio focus, taken or given back by the app or one of its services.
        for (c in (listOf<Context>(app) + services.values.map { it.get() })) {
            val am = shadowOf(c.getSystemService(AudioManager::class.java))
            am.lastAudioFocusRequest?.takeIf { focusSeen.put(it, true) == null }?.let {
                did = true
                // Only a transient-may-duck hint is printed as ducking; any other hint as others
                // pause.
                out("android: audio focus taken (${if (it.durationHint == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) "others may duck" else "others pause"})")
            }
            am.lastAbandonedAudioFocusRequest?.takeIf { focusSeen.put(it, true) == null }?.let { did = true; out("android: audio focus given back") }
        }
        // The screen kept on by the app's window or by the keyboard's.
        for ((name, w) in listOf("app" to activity.window, "keyboard" to kb?.window?.window)) {
            // A missing window counts as not keeping the screen on; as the stored default is off,
            // nothing prints until a window turns it on.
            val on = w != null && w.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
            if (on != (screenOn.put(name, on) ?: false)) { did = true; out("android: ${if (on) "keeps the screen on" else "lets the screen sleep"} (the $name's window)") }
        }
        return did
    }

    /**
     * Keys are sorted so extras always print in the same order.
     */
    private fun extras(i: Intent): String = i.extras?.let { b -> b.keySet().sorted().joinToString(", ", "{", "}") { "$it=${b.get(it)}" } } ?: ""

    // ---- helpers ----

    private fun file(p: String): File = File(unquote(p)).let { if (it.isAbsolute) it else File(dir, it.path) }

    /**
     * A value starting with a quote is parsed as a JSON string, so escapes work: "\"a b\"" gives a
     * b; anything else is just trimmed.
     */
    private fun unquote(s: String): String = s.trim().let { if (it.startsWith("\"")) JSONArray("[$it]").getString(0) else it }

    /** Space-separated words; a JSON string in quotes is one word. */
    private fun words(s: String): List<String> =
        Regex("\"(?:[^\"\\\\]|\\\\.)*\"|\\S+").findAll(s).map { unquote(it.value) }.toList()

    /**
     * Every entry is prefixed with the folder name and uses forward slashes, so NAME.zip unpacks
     * into NAME/.
     */
    private fun zip(src: File, to: File) = ZipOutputStream(to.outputStream()).use { z ->
        src.walkTopDown().filter { it.isFile }.forEach { f ->
            z.putNextEntry(ZipEntry(src.name + "/" + f.relativeTo(src).invariantSeparatorsPath)); f.inputStream().use { it.copyTo(z) }; z.closeEntry()
        }
    }

    /** JSON text of a result or event body; a string over 200 characters is shortened. */
    private fun js(v: Any?): String = when (v) {
        // Unit and JSON null also print as null.
        null, Unit, JSONObject.NULL -> "null"
        is String -> quote(if (v.length > 200) v.take(40) + "…(${v.length} chars)" else v)
        is Boolean, is Int, is Long -> v.toString()
        is Double -> if (v == Math.floor(v) && !v.isInfinite() && Math.abs(v) < 1e15) v.toLong().toString() else v.toString()
        is Number -> v.toString()
        is Map<*, *> -> v.entries.joinToString(",", "{", "}") { quote(it.key.toString()) + ":" + js(it.value) }
        is Iterable<*> -> v.joinToString(",", "[", "]") { js(it) }
        is Array<*> -> v.joinToString(",", "[", "]") { js(it) }
        is JSONObject, is JSONArray -> v.toString()
        else -> quote(v.toString())
    }

    private fun quote(s: String): String = buildString {
        append('"')
        for (c in s) when (c) {
            '"' -> append("\\\""); '\\' -> append("\\\\"); '\n' -> append("\\n"); '\r' -> append("\\r"); '\t' -> append("\\t")
            else -> if (c < ' ') append("\\u%04x".format(c.code)) else append(c)
        }
        append('"')
    }

    companion object {
        /**
         * Action shared by the reply PendingIntent in notify() and the receiver registered in
         * setUp().
         */
        private const val REPLY = "examples.REPLY"
        /**
         * Key under which both the RemoteInput and the receiver look for the reply text.
         */
        private const val REPLY_KEY = "reply_text"
        /**
         * Extra under which an allowed consent carries the projection binder.
         */
        private const val PROJECTION = "android.media.projection.extra.EXTRA_MEDIA_PROJECTION"
    }
}
