/*
 * Drives KeyboardService under Robolectric as a user would: each test binds a fresh service to an
 * EditText in a throwaway activity, presses keys by finding the shown view whose text matches a
 * label, and checks the field's text and the candidate bar. Settings reach the keyboard through
 * the module's JS-facing calls, so a test configures first and then calls open(). Engines live in
 * static fields of KeyboardService and are cleared before each test, so a test that needs one
 * waits for it with loaded(). Network features talk to a local StandInServer that serve() starts
 * and the @After hook stops.
 */
package expo.modules.notiflistener

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputBinding
import android.view.inputmethod.InputMethod
import android.view.inputmethod.InputMethodSession
import android.widget.EditText
import android.widget.TextView
import expo.modules.kotlin.AppContext
import java.time.Duration
import java.util.concurrent.ExecutorService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSpeechRecognizer
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class KeyboardServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Built on first use so the module is bound to the Robolectric application; definition()
     * yields the object whose call() plays the JS side.
     */
    private val mod by lazy { NotifListenerModule().also { it.appContext = AppContext(app) }.definition() }
    /**
     * Replaced by every open(), so after a second open the earlier service is no longer reachable
     * from the test.
     */
    private lateinit var kb: KeyboardService
    private lateinit var field: EditText
    private lateinit var root: ViewGroup
    /**
     * Null unless serve() ran.
     */
    private var server: StandInServer? = null

    /**
     * The five names must match static fields of KeyboardService; getDeclaredField throws if one
     * is renamed, failing every test in this class.
     */
    @Before fun freshEngines() {
        // the engines are shared by every service instance: each test starts without them
        for (n in listOf("engine", "en", "mail", "koEng", "jaEng")) shared(n).set(null, null)
    }

    @After fun stopServer() { server?.stop() }

    /**
     * Reflective handle on a private field of KeyboardService; get(null) and set(null, …) work
     * only because these fields are static.
     */
    private fun shared(n: String) = KeyboardService::class.java.getDeclaredField(n).apply { isAccessible = true }

    /**
     * Calls a module function by name, spreading the varargs as its arguments.
     */
    private fun js(name: String, vararg a: Any?) = mod.call(name, *a)

    /** A field in an activity, bound to a new keyboard as Android binds it. */
    private fun open(type: Int = InputType.TYPE_CLASS_TEXT, action: Int = 0) {
        // A new service per call, so a second open() in one test starts with a fresh layout, while
        // what the shared engines learned carries over.
        kb = Robolectric.buildService(KeyboardService::class.java).create().get()
        val ctl = Robolectric.buildActivity(Activity::class.java).setup()
        val act = ctl.get()
        field = EditText(act).apply { inputType = type; imeOptions = action }
        act.setContentView(field)
        field.requestFocus()
        // Marks the activity window as focused, as it is when a real keyboard attaches.
        ctl.windowFocusChanged(true)
        val info = EditorInfo()
        // TextView fills info from the field here, so inputType and imeOptions reach the keyboard,
        // which picks its layout and enter action from them.
        val ic = field.onCreateInputConnection(info)!!
        // The per-app auto-translate preference is keyed by this name, as
        // autoTranslationOnPauseStopsAfterChineseSent reads back.
        info.packageName = "chat.app"
        @Suppress("DEPRECATION") val im = kb.onCreateInputMethodInterface() as InputMethod
        // Bind first, then start input with the same connection and editor info, in that order.
        im.bindInput(InputBinding(ic, null, 0, 0))
        im.startInput(ic, info)
        // The input view's children are read by index: 0 panel, 1 strip, 2 candidate bar, 3 keys.
        root = kb.onCreateInputView() as ViewGroup
        // Attaching the input view to the activity lets its views be laid out and report isShown,
        // which views() needs in order to find any key.
        act.addContentView(root, ViewGroup.LayoutParams(-1, -2))
        kb.onStartInputView(info, false)
        idle()
    }

    /**
     * Advances the main looper's clock by ms first so delayed posts such as the long press or
     * pause timers come due, then runs everything now due.
     */
    private fun idle(ms: Long = 0) {
        if (ms > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Polls in real time, not looper time, because engines load and the server answers on other
     * threads; each pass drains the main looper so their posted results show up. After 5 seconds
     * it fails, quoting the current strip, bar and field text.
     */
    private fun until(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (true) {
            idle()
            if (ok()) return
            check(System.currentTimeMillis() < end) { "waited in vain for $what; strip=${strip()} bar=${bar()} field=${text()}" }
            Thread.sleep(20)
        }
    }

    /**
     * An engine counts as ready once its static field holds an object whose getReady() returns
     * true; a null field never passes. Example: loaded("jaEng", "koEng") returns only when both
     * are ready.
     */
    private fun loaded(vararg n: String) =
        until("engines ${n.toList()}") { n.all { shared(it).get(null)?.let { e -> e.javaClass.getMethod("getReady").invoke(e) } == true } }

    /**
     * Depth-first in child order, keeping only TextViews that are shown, so hidden pages and keys
     * are never matched by press() or has().
     */
    private fun views(v: View): List<TextView> = when (v) {
        is TextView -> if (v.isShown) listOf(v) else emptyList()
        is ViewGroup -> (0 until v.childCount).flatMap { views(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Texts of the i-th child of the input view in views() order, so texts(1)[1] is the second
     * shown text on the strip.
     */
    private fun texts(i: Int) = views(root.getChildAt(i)).map { it.text.toString() }
    private fun panel() = texts(0).joinToString(" | ")
    private fun strip() = texts(1).joinToString(" | ")
    private fun bar() = texts(2)
    private fun keys() = texts(3)
    private fun text() = field.text.toString()
    /**
     * Exact match on the full text anywhere in the input view.
     */
    private fun has(label: String) = views(root).any { it.text.toString() == label }

    /** Touch down and up on the view showing label; a touch no view takes goes on to its parent. */
    private fun press(label: String, hold: Long = 0) {
        // The first shown match in depth-first order wins, so a label that appears twice, say as a
        // key and a candidate, presses the earlier one.
        var v: View = views(root).firstOrNull { it.text.toString() == label } ?: error("no key $label in ${views(root).map { it.text }}")
        val t = SystemClock.uptimeMillis()
        // Both events share down time t and event time t + hold, at the view's centre in its own
        // coordinates.
        fun ev(a: Int) = MotionEvent.obtain(t, t + hold, a, v.width / 2f, v.height / 2f, 0)
        // Climbs to parents until one consumes ACTION_DOWN; the up is then sent to that same view.
        while (!v.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN))) v = v.parent as View
        // Holding advances looper time by hold ms between down and up; this is how the 500 ms long
        // press on shift is produced.
        idle(hold)
        v.dispatchTouchEvent(ev(MotionEvent.ACTION_UP))
        idle()
        // candidates are computed on the keyboard's worker: wait for it, then take what it posted
        (KeyboardService::class.java.getDeclaredField("worker").apply { isAccessible = true }.get(kb) as ExecutorService).submit {}.get()
        // Drains again to deliver what the worker posted back to the main thread.
        idle()
    }

    /**
     * One press per Char, so each character must be a shown key label.
     */
    private fun type(s: String) = s.forEach { press(it.toString()) }

    /**
     * The server accepts only the token "tok"; a test that needs a bad token calls setKbAuth again
     * afterwards.
     */
    private fun serve() {
        server = StandInServer(token = "tok").start()
        js("setKbAuth", "tok", server!!.url)
    }

    /**
     * Puts plain text on the clipboard; the clip label is never checked.
     */
    private fun copy(s: String) =
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("m", s))

    /**
     * English is reached with the language key, and picking "hello" adds a space. The unknown
     * "zorb" is committed with the space key, which is labelled with the language name; that
     * teaches it, so the next "zo" offers it first.
     */
    @Test fun englishSuggestsAndLearnsWords() {
        open()
        press("🌐")
        assertTrue(has("English"))
        loaded("en")
        type("hel")
        assertEquals(listOf("hello", "help", "helpful"), bar())
        press("hello")
        assertEquals("hello ", text())
        type("zorb")
        press("English")
        type("zo")
        assertEquals("zorb", bar()[0])
        press("zorb")
        assertEquals("hello zorb zorb ", text())
    }

    @Test fun mailFieldCompletesDomainsAndLearnsAddresses() {
        val mailType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        open(mailType)
        loaded("mail")
        type("amy")
        press("!#1"); press("@"); press("ABC")
        type("gm")
        assertEquals(listOf("amy@gmail.com"), bar())
        press("amy@gmail.com")
        assertEquals("amy@gmail.com", text())
        kb.onFinishInputView(true)
        open(mailType)
        type("am")
        assertEquals("amy@gmail.com", bar()[0])
    }

    /**
     * One shift tap capitalises only the next letter; a second quick tap or a 500 ms hold locks
     * caps until ⬆ is tapped. The symbol pages 1/2 and 2/2 are browsed, ABC returns to letters,
     * and ⌫ removes the last x.
     */
    @Test fun shiftCapsLockSymbolPagesAndDelete() {
        js("setKbLangs", listOf("en"))
        open()
        press("⇧"); press("A"); press("b")
        press("⇧"); press("⬆")          // second tap at once: caps lock
        press("C"); press("D"); press("⬆")
        press("⇧", hold = 500)          // long press: caps lock too
        press("E"); press("⬆"); press("f")
        assertEquals("AbCDEf", text())
        press("!#1"); press("@"); press("1/2"); press("€"); press("2/2"); press("ABC"); press("x")
        press("⌫")
        assertEquals("AbCDEf@€", text())
    }

    /**
     * With IME_ACTION_SEND the enter key is labelled 傳送 and runs the editor action; in a
     * multi-line field it shows ⏎ and inserts a newline.
     */
    @Test fun enterRunsTheEditorActionOrBreaksTheLine() {
        js("setKbLangs", listOf("en"))
        open(action = EditorInfo.IME_ACTION_SEND)
        var got = -1
        field.setOnEditorActionListener { _, id, _ -> got = id; true }
        press("傳送")
        assertEquals(EditorInfo.IME_ACTION_SEND, got)
        open(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
        type("ab"); press("⏎"); type("c")
        assertEquals("ab\nc", text())
    }

    /**
     * Password fields drop the language, translate and emoji keys, and letters go in as typed with
     * no composing.
     */
    @Test fun passwordFieldGetsThePlainLayout() {
        open(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        assertFalse(has("🌐") || has("譯") || has("😊"))
        type("ni")
        assertEquals("ni", text())
    }

    /**
     * Pinyin composes in the field itself, and the space key, labelled with method and script,
     * commits the first candidate. A candidate that covers only part of the input commits that
     * part and keeps composing the rest: 你 from "nihao" leaves "hao" with 好 first. The 繁 key and
     * the 拼音 key switch script and method, and each change shows in the space label.
     */
    @Test fun pinyinComposesPicksAndSwitches() {
        open()
        loaded("engine")
        type("nihao")
        assertEquals("nihao", text())
        assertEquals("你好", bar()[0])
        press("拼音 (繁)")                 // space takes the first candidate
        assertEquals("你好", text())
        type("nihao")
        assertTrue(bar().toString(), "你" in bar())
        press("你")                        // part of the input: the rest goes on composing
        assertEquals("你好你hao", text())
        assertEquals("好", bar()[0])
        press("拼音 (繁)")
        assertEquals("你好你好", text())
        press("繁")                        // 简/繁 switch
        type("xiexie")
        assertEquals("谢谢", bar()[0])
        press("拼音 (简)")
        press("拼音")                      // 拼音/注音 switch
        type("ㄋㄧˇㄏㄠˇ")
        assertEquals("你好", bar()[0])
        press("注音 (简)")
        assertEquals("你好你好谢谢你好", text())
    }

    /**
     * Without fuzzy matching "zang" offers no 張; with setPinyinFuzzy it comes first. A picked
     * candidate (詩) ranks first next time until clearPinyinLearned drops the learned picks and 是
     * leads again. One ⌫ per typed letter clears each composition.
     */
    @Test fun pinyinFuzzyAndLearnedPicksUntilCleared() {
        open()
        loaded("engine")
        type("zang")
        assertEquals("髒", bar()[0])
        assertFalse("張" in bar())
        press("⌫"); press("⌫"); press("⌫"); press("⌫")
        js("setPinyinFuzzy", true)
        type("zang")
        assertEquals("張", bar()[0])
        press("⌫"); press("⌫"); press("⌫"); press("⌫")
        type("shi")
        assertEquals("是", bar()[0])
        assertTrue("詩" in bar())
        press("詩")
        type("shi")
        assertEquals("詩", bar()[0])
        press("⌫"); press("⌫"); press("⌫")
        js("clearPinyinLearned")
        type("shi")
        assertEquals("是", bar()[0])
    }

    /**
     * With zh, ja and ko enabled, each 🌐 press moves to the next language. Romaji composes kana in
     * place with kanji candidates, and jamo compose into Hangul syllables. The Korean pick adds a
     * trailing space; the Japanese one does not.
     */
    @Test fun japaneseAndKoreanThroughTheLanguageKey() {
        js("setKbLangs", listOf("zh", "ja", "ko"))
        open()
        loaded("jaEng", "koEng")
        press("🌐")
        type("kanji")
        assertEquals("かんじ", text())
        assertEquals("漢字", bar()[0])
        press("日本語")
        press("🌐")
        type("ㅎㅏㄴㄱㅜㄱ")
        assertEquals("漢字한국", text())
        assertEquals("한국어", bar()[0])
        press("한국어")
        assertEquals("漢字한국어 ", text())
    }

    /**
     * Emojis.cats[0].second[1] is the second emoji of the first category; after it is used, it is
     * the first key when the panel opens again.
     */
    @Test fun emojiPanelKeepsRecents() {
        open()
        press("😊")
        val e = Emojis.cats[0].second[1]
        press(e)
        press("拼")
        press("😊")
        assertEquals(e, keys()[0])
        press(e)
        assertEquals(e + e, text())
    }

    /**
     * The strip reports the server's refusal of the wrong token; with the right one it shows the
     * formal English line. Tapping that line offers tones, 記住翻法 stores the pair, and after a fresh
     * 譯 the 換掉 button replaces the field with the strip's translation.
     */
    @Test fun translateStripTonesTermsAndReplace() {
        serve()
        js("setKbAuth", "wrong", server!!.url)
        open()
        field.setText("我們明天見")
        press("譯")
        until("401") { strip().contains("bad token") }
        js("setKbAuth", "tok", server!!.url)
        press("譯")
        until("out") { strip().contains("[英文·正式] ") }
        press(texts(1)[1])                 // the translation opens the panel with the tones
        press("輕鬆")
        until("tone") { strip().contains("[英文·輕鬆] ") && strip().contains("~") }
        press("記住翻法")
        until("terms") { strip().contains("已記住:我們明天見→") }
        press("譯")
        until("out again") { strip().contains("換掉") }
        val out = texts(1)[1]
        press("換掉")
        assertEquals(out, text())
    }

    /**
     * A pause while a word is still composing leaves the field alone. Clearing the field after an
     * automatic translation counts as sending Chinese, which turns auto-translate off for this
     * app. Later pauses then leave the strip as it was, and the per-app preference reads false.
     */
    @Test fun autoTranslationOnPauseStopsAfterChineseSent() {
        serve()
        js("setKbAutoTranslate", true)
        open()
        val session = kb.onCreateInputMethodSessionInterface() as InputMethodSession
        // Reports what the framework would: new text, with the cursor at its end.
        fun edit(s: String) { field.setText(s); session.updateSelection(0, 0, s.length, s.length, -1, -1) }
        loaded("engine")
        type("nihao"); press("你好")
        session.updateSelection(0, 0, 2, 2, -1, -1)
        type("wom")                        // the next word, still being typed, is left alone
        idle(1000)
        assertEquals("你好wom", text())
        press("拼音 (繁)")
        edit("明天見")
        idle(1000)
        until("auto") { strip().contains("[英文·正式] ") }
        edit("")                           // sent as Chinese
        assertTrue(strip().contains("直接送中文"))
        edit("你好嗎")
        idle(1000)
        // Real time lets any background translation finish before the strip is checked again.
        Thread.sleep(300); idle()
        assertTrue(strip().contains("直接送中文"))
        assertFalse(app.getSharedPreferences("valrito_kb", 0).getBoolean("auto_chat.app", true))
    }

    /**
     * The clipboard action reports an empty clipboard, or Chinese text, without any request. Once
     * serve() has run, copying the Japanese clip translates it with no further press, and the
     * reply language follows the sender. A reply card commits the server's formal reply into the
     * field.
     */
    @Test fun copiedMessagesTranslatedWithReplyCards() {
        open()
        press("翻對方傳來的")
        assertTrue(strip().contains("剪貼簿是空的"))
        copy("你好")
        press("翻對方傳來的")
        assertTrue(strip().contains("剪貼簿是中文:「你好」"))
        serve()
        copy("明日会いましょう")
        until("clip") { strip().contains("[中譯·日文] 明日会いましょう") }
        assertTrue(has("日文 ▾"))          // replies go out in the sender's language
        press("回覆")
        assertTrue(panel().contains("Let me think about"))
        press("(正式)收到:「明日会いましょう」")
        assertEquals("[日文·正式] Got it: 明日会いましょう", text())
    }

    /**
     * A result bundle as SpeechRecognizer delivers it, with one recognised string.
     */
    private fun heard(s: String) = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(s)) }
    /**
     * Shadow of the most recently created recognizer, so after each new dictation it points at the
     * new one.
     */
    private fun rec() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

    /**
     * A recognition service that resolves and an internet-capable network are set up first.
     * Without RECORD_AUDIO the key asks for the microphone; once granted, dictation runs in zh-TW,
     * partials show on the strip and finals are committed. Stopping turns "嗯我們走吧" + "好" into
     * "我們走吧好".
     */
    @Test fun dictationCommitsSegmentsAndHandlesErrors() {
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "speech"; name = "speech.S" } })
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        open()
        press("🎤 說話")
        assertTrue(strip().contains("允許麥克風"))
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        press("🎤 說話")
        assertTrue(strip().contains("說話中・中文"))
        assertEquals("zh-TW", rec().lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        rec().triggerOnPartialResults(heard("嗯我們"))
        assertTrue(strip().contains("嗯我們"))
        rec().triggerOnResults(heard("嗯我們走吧"))
        assertEquals("嗯我們走吧", text())
        idle()
        rec().triggerOnResults(heard("好"))
        press("■ 結束")                    // second tap: stop, keep the cleaned text
        assertEquals("我們走吧好", text())
        assertTrue(has("🎤 說話"))
        press("🎤 說話")
        press("✕")                         // ✕ on the strip ends dictation too
        assertTrue(has("🎤 說話"))

        press("🎤 說話")
        rec().triggerOnError(SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE)
        assertTrue(strip().contains("不支援中文"))

        press("🎤 說話")
        // The first attempt carries no prefer-offline extra; a network error retries with it set.
        assertNull(rec().lastRecognizerIntent.extras!!.get(RecognizerIntent.EXTRA_PREFER_OFFLINE))
        rec().triggerOnError(SpeechRecognizer.ERROR_NETWORK)
        idle(500)
        assertTrue(rec().lastRecognizerIntent.getBooleanExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false))
        // Four more network errors, each followed by 500 ms of looper time, end dictation with the
        // unstable-network notice.
        repeat(4) { rec().triggerOnError(SpeechRecognizer.ERROR_NETWORK); idle(500) }
        assertTrue(strip().contains("網路不穩"))
        assertTrue(has("🎤 說話"))
    }
}
