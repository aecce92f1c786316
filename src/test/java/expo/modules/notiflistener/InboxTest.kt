/*
 * Robolectric tests that drive the notification listener module end to end. A module definition is
 * created and messages are posted straight into the listener service. Results are read back
 * through module calls, captured events, a local reply receiver, the shadow notification manager,
 * and started activities or services. setUp first clears the service's static registries and
 * flags, because they outlive each test. Some tests start a local server with token tk, and the
 * voice tests fake a recognition service, a timed microphone and the speech engine.
 */
package expo.modules.notiflistener

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.app.RemoteInput
import android.content.BroadcastReceiver
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.os.Bundle
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class InboxTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Payloads of every onMessage event the module emits.
     */
    private val events = mutableListOf<Map<String, Any?>>()
    /**
     * Texts delivered through the reply action's RemoteInput key r.
     */
    private val replies = mutableListOf<String>()
    private lateinit var def: ModuleDefinitionData
    private lateinit var svc: NotifService
    private lateinit var replyPi: PendingIntent
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java)!!)

    @Before
    fun setUp() {
        // These statics persist across tests in the same process, so leftovers from one test would
        // change the next.
        NotifService.replyActions.clear(); NotifService.openIntents.clear(); NotifService.justSent.clear()
        NotifService.appInForeground = false; VoiceService.instance = null
        val m = NotifListenerModule(); m.appContext = AppContext(app, null)
        m.onEvent = { n, b -> if (n == "onMessage") events += b!! }
        def = m.definition(); def.onCreate?.invoke()
        svc = Robolectric.buildService(NotifService::class.java).create().get()
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { replies += RemoteInput.getResultsFromIntent(i)!!.getCharSequence("r").toString() }
        }, IntentFilter("REPLY"), Context.RECEIVER_EXPORTED)
        // FLAG_MUTABLE lets the reply's RemoteInput results be filled into the broadcast.
        replyPi = PendingIntent.getBroadcast(app, 0, Intent("REPLY"), PendingIntent.FLAG_MUTABLE)
    }

    /**
     * Builds a message on channel c. With reply set, it adds a Reply action carrying RemoteInput
     * key r, which the tests expect to make canReply true.
     */
    private fun nb(title: String, text: String, reply: Boolean = true) = Notification.Builder(app, "c").setSmallIcon(1)
        .setContentTitle(title).setContentText(text).apply {
            if (reply) addAction(Notification.Action.Builder(null as Icon?, "Reply", replyPi).addRemoteInput(RemoteInput.Builder("r").build()).build())
        }

    private fun post(pkg: String, b: Notification.Builder) =
        StatusBarNotification(pkg, pkg, 1, null, 0, 0, b.build(), Process.myUserHandle(), null, 0L).also { svc.onNotificationPosted(it) }

    @Suppress("UNCHECKED_CAST")
    private fun recent() = def.call("getRecent") as List<Map<String, Any?>>
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Polls ok for up to 5 s, draining the main looper and sleeping 20 ms between tries, and fails
     * with the given label on timeout.
     */
    private fun until(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!ok()) { check(System.currentTimeMillis() < end) { "timed out: $what" }; idle(); Thread.sleep(20) }
    }
    private fun titles() = nm.allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }

    @Test
    fun postedMessagesReachRecentAndEventsOnce() {
        val style = Notification.MessagingStyle(Person.Builder().setName("我").build()).setConversationTitle("Team")
            .setGroupConversation(true).addMessage("hi all", 1000L, Person.Builder().setName("Amy").build())
            .addMessage("lunch?", 2000L, Person.Builder().setName("Ben").build())
        val sbn = post("com.whatsapp", nb("Team", "lunch?").setStyle(style))
        // The same notification posted twice still yields only two rows and two events, so a
        // message already seen is not repeated.
        svc.onNotificationPosted(sbn)
        val rows = recent()
        assertEquals(listOf("Amy" to "hi all", "Ben" to "lunch?"), rows.map { it["sender"] to it["text"] })
        val r = rows[1]
        // Rows are keyed by app label and chat joined by a pipe; the time arrives as a Double, and
        // img is null without a picture.
        assertEquals(listOf("WhatsApp|Team", "WhatsApp", "Team", 2000.0, true, false, true, null),
            listOf(r["key"], r["app"], r["chat"], r["time"], r["isGroup"], r["me"], r["canReply"], r["img"]))
        assertEquals(rows, events)
    }

    @Test
    fun pictureIsSavedAndSummariesAndOtherAppsAreSkipped() {
        // Only this post is kept: its picture is saved to a file, while the group summary and the
        // unlisted package yield no row.
        post("org.telegram.messenger", nb("Kim", "photo", false)
            .setStyle(Notification.BigPictureStyle().bigPicture(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))))
        post("org.telegram.messenger", nb("Kim", "3 new", false).setGroup("g").setGroupSummary(true))
        post("com.example.other", nb("Kim", "other", false))
        val r = recent().single()
        assertEquals(listOf("Telegram|Kim", "Kim", "photo", false), listOf(r["key"], r["sender"], r["text"], r["canReply"]))
        // img is a file URI whose directory must be imgDir and whose file must not be empty.
        val f = File(android.net.Uri.parse(r["img"] as String).path!!)
        assertTrue(f.parentFile == NotifService.imgDir(app) && f.length() > 0)
    }

    @Test
    fun replySendsRemoteInputRecordsMineAndSkipsItsEcho() {
        post("jp.naver.line.android", nb("Amy", "dinner?"))
        // Replying to a known chat returns true, and the broadcast reaches the receiver only after
        // the main looper is idled.
        assertEquals(true, def.call("reply", "LINE|Amy", "ramen"))
        idle()
        assertEquals(listOf("ramen"), replies)
        val mine = recent().last()
        assertEquals(listOf(true, "我", "ramen", "LINE", "Amy"), listOf(mine["me"], mine["sender"], mine["text"], mine["app"], mine["chat"]))
        assertEquals(mine, events.last())
        // An incoming notification repeating the text just sent is treated as its echo and adds no
        // row.
        post("jp.naver.line.android", nb("Amy", "ramen"))
        assertEquals(2, recent().size)
        // A chat with no stored reply action returns false.
        assertEquals(false, def.call("reply", "LINE|Bob", "hi"))
    }

    @Test
    fun copyAndOpenComposesMailOpensThreadOrApp() {
        // The mail sender's title holds a name followed by an address in angle brackets.
        post("com.google.android.gm", nb("Bob <bob@x.org>", "Lunch", false).setStyle(Notification.BigTextStyle().bigText("Lunch\nat noon?")))
        assertEquals("compose", def.call("copyAndOpen", "ok", "Gmail", "Gmail|Bob <bob@x.org>"))
        val mail = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // Only the address goes into the mailto URI. The subject is the notification's text
        // prefixed with Re:, the body is the copied text, and all parts are percent-encoded.
        assertEquals("mailto:bob%40x.org?subject=Re%3A%20Lunch&body=ok", mail.dataString)
        assertEquals("ok", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        val open = PendingIntent.getActivity(app, 1, Intent("THREAD"), PendingIntent.FLAG_IMMUTABLE)
        post("jp.naver.line.android", nb("Amy", "hi", false).setContentIntent(open))
        // When a content intent is stored for the chat, that intent is launched and thread is
        // returned.
        assertEquals("thread", def.call("copyAndOpen", "ok", "LINE", "LINE|Amy"))
        assertEquals("THREAD", shadowOf(app).nextStartedActivity.action)
        // An unknown chat falls back to launching the app's package and returns app.
        assertEquals("app", def.call("copyAndOpen", "ok", "LINE", "LINE|Ken"))
        assertEquals("jp.naver.line.android", shadowOf(app).nextStartedActivity.`package`)
    }

    @Test
    fun noticesFollowForegroundSwitchAndOffApps() {
        // A background message produces the module's own notice, titled with the sender and the
        // app label.
        post("jp.naver.line.android", nb("Amy", "a"))
        assertEquals(listOf("Amy · LINE"), titles())
        def.call("setForeground", true)
        post("jp.naver.line.android", nb("Bo", "b"))
        def.call("setForeground", false); def.call("setNotifyOn", false)
        post("jp.naver.line.android", nb("Cy", "c"))
        def.call("setNotifyOn", true); def.call("setOffApps", listOf("LINE"))
        post("jp.naver.line.android", nb("Di", "d"))
        post("com.whatsapp", nb("Ed", "e"))
        // Only the first and last messages get notices. The others arrive while the app is in the
        // foreground, while notices are off, or from an app listed as off.
        assertEquals(listOf("Amy · LINE", "Ed · WhatsApp"), titles().sorted())
    }

    @Test
    fun smsTranslationPostsServersAnswer() {
        val srv = StandInServer(token = "tk").start()
        try {
            // The app is in the foreground here, yet the translation notice is still expected.
            def.call("setForeground", true)
            // Translation is enabled with the server's token and URL; the notice appears
            // asynchronously, so the test polls for it.
            def.call("setSmsTranslate", true, "tk", srv.url)
            post("com.google.android.apps.messaging", nb("+8190", "こんにちは", false))
            until("sms notice") { nm.allNotifications.isNotEmpty() }
            val n = nm.allNotifications.single()
            assertEquals("簡訊翻譯 · +8190", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
            assertEquals("[中譯·日文] こんにちは", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        } finally { srv.stop() }
    }

    @Test
    fun voiceModeReadsHearsConfirmsSendsAndSkips() {
        val rec = ComponentName("rec", "rec.S")
        // Registering a service for RecognitionService.SERVICE_INTERFACE makes speech recognition
        // appear available.
        shadowOf(app.packageManager).apply { addServiceIfNotPresent(rec); addIntentFilterForService(rec, IntentFilter(RecognitionService.SERVICE_INTERFACE)) }
        // a microphone that gives 0.1 s of audio per 0.1 s
        val mic = object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(b: ByteArray, o: Int, n: Int, blocking: Boolean): Int { Thread.sleep(100); return n }
        }
        // Robolectric's AudioRecord now returns data at roughly real-time pace instead of all at
        // once.
        ShadowAudioRecord.setSourceProvider { mic }
        val srv = StandInServer(token = "tk").start()
        try {
            def.call("startVoice", "tk", srv.url)
            val started = shadowOf(app).nextStartedService
            assertEquals(VoiceService::class.java.name, started.component!!.className)
            val voice = Robolectric.buildService(VoiceService::class.java, started).create().get()
            // Android 14 refuses startForeground with a type that the manifest does not declare.
            val declared = app.packageManager.getServiceInfo(ComponentName(app, VoiceService::class.java), 0).foregroundServiceType
            // The requested foreground type, limited to what the manifest declares, must be the
            // microphone type.
            assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, voice.foregroundServiceType and declared)
            assertEquals(true, def.call("isVoiceOn"))
            val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
            // The speech engine's init success is delivered by hand.
            tts.onInitListener.onInit(TextToSpeech.SUCCESS)
            // Idles so the recognizer exists, delivers the heard phrase as a result, then waits
            // for the spoken answer.
            fun heard(said: String, then: String) {
                idle()
                shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(
                    Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(said)) })
                until(then) { tts.lastSpokenText == then }
            }
            post("jp.naver.line.android", nb("Amy", "晚餐吃什麼"))
            until("read aloud") { tts.lastSpokenText == "Amy傳LINE:晚餐吃什麼。要怎麼回?" }
            heard("吃拉麵", "我要回:吃拉麵。可以嗎?")
            heard("好", "送出了。")
            assertEquals(listOf("吃拉麵"), replies)
            // The server's voice log must end up with an entry ending in the sent marker.
            until("log upload") { srv.voiceLog.any { it.endsWith("已送出") } }
            post("jp.naver.line.android", nb("Amy", "那明天呢"))
            until("second read") { tts.lastSpokenText == "Amy傳LINE:那明天呢。要怎麼回?" }
            // Declining leaves the reply count at one and adds no row of the user's own.
            heard("不用", "好,先不回。")
            idle()
            assertEquals(listOf("吃拉麵"), replies)
            assertEquals(1, recent().count { it["me"] == true })
        } finally { srv.stop(); ShadowAudioRecord.clearSource() }
    }

    @Test
    fun voiceModeGoesOnWhenSpeechIsRefusedAndEndsWithTheService() {
        val rec = ComponentName("rec", "rec.S")
        shadowOf(app.packageManager).apply { addServiceIfNotPresent(rec); addIntentFilterForService(rec, IntentFilter(RecognitionService.SERVICE_INTERFACE)) }
        def.call("startVoice", "tk", "http://127.0.0.1:9")
        val voice = Robolectric.buildService(VoiceService::class.java, shadowOf(app).nextStartedService).create()
        // the speech engine refuses every utterance
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance().apply { shutdown() }
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        post("jp.naver.line.android", nb("Amy", "晚餐吃什麼"))
        idle()
        val first = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        assertNotNull("listens though the question could not be spoken", first)
        // nothing heard: a retry is due in 300 ms, but the service is stopped first
        shadowOf(first).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        idle()
        voice.destroy()
        // After 25 s of simulated time the latest recognizer is still the first one, so destroying
        // the service left no restart pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25))
        assertSame(first, ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    }
}
