/*
 * A foreground service reads queued message notifications aloud, listens for a spoken reply, and
 * has a server turn what it heard into an action; a reply is sent only after the user confirms it
 * by voice. Control runs as a chain of callbacks on the main Handler: enqueue, next, say, listen,
 * then handle, whose network call runs on a worker thread and posts its result back to the main
 * thread. Queue and busy state are used only on the main thread. The companion log is also written
 * by the recording thread, so it is locked. When the queue runs dry, audio focus is released and a
 * redacted copy of the log is uploaded.
 */
package expo.modules.notiflistener

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.collections.ArrayDeque
import org.json.JSONArray
import org.json.JSONObject

/**
 * 免手動模式:一則則念出通知內容,用語音辨識聽回覆,交給 AI 擬稿,點頭後才送出。
 */
class VoiceService : Service() {
  companion object {
    /**
     * Set in onCreate and cleared in onDestroy; handle compares it with this service to drop AI
     * answers that arrive after the service stops.
     */
    var instance: VoiceService? = null
    val running get() = instance != null
    var apiBase = "https://app.example"
    var token = ""

    // 最近發生的事,最多留 30 筆。
    val log = ArrayDeque<String>()
    // The recording thread notes too, so the log is touched under its lock.
    fun note(s: String) = synchronized(log) {
      // Each entry gets a wall-clock time prefix. Adding a 31st entry removes the oldest, so the
      // deque never holds more than 30.
      val ts = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
      log.addLast("$ts $s")
      while (log.size > 30) log.removeFirst()
    }
    /**
     * Used only to name recognizer errors in the log; a code missing from the map is logged with
     * no name.
     */
    private val ERR = mapOf(
      SpeechRecognizer.ERROR_NETWORK_TIMEOUT to "網路逾時", SpeechRecognizer.ERROR_NETWORK to "網路錯誤",
      SpeechRecognizer.ERROR_AUDIO to "錄音錯誤", SpeechRecognizer.ERROR_SERVER to "伺服器錯誤",
      SpeechRecognizer.ERROR_CLIENT to "用戶端錯誤", SpeechRecognizer.ERROR_SPEECH_TIMEOUT to "沒聽到說話",
      SpeechRecognizer.ERROR_NO_MATCH to "聽不懂", SpeechRecognizer.ERROR_RECOGNIZER_BUSY to "辨識忙碌",
      SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS to "沒有麥克風權限"
    )
  }

  /**
   * key identifies a conversation, and enqueue merges items that share it; text is mutable so a
   * later message can be appended.
   */
  data class Item(val key: String, val app: String, val chat: String, val sender: String,
                  var text: String, val isGroup: Boolean)

  // 一次聽的狀態;錄音執行緒和主執行緒都會讀寫。
  private class ListenState(own: Boolean) {
    /**
     * settled guarantees one result per listen. recording starts true only in own-audio mode, so
     * only then does the capture loop run; settle and onEndOfSpeech clear it to stop that loop.
     */
    @Volatile var settled = false
    @Volatile var recording = own
    @Volatile var partial = ""
  }

  private val queue = ArrayDeque<Item>()
  /**
   * True from the first next() until the queue is empty, so only one conversation is spoken and
   * handled at a time.
   */
  private var busy = false
  private var tts: TextToSpeech? = null
  /**
   * Set only after the engine reports success; until then say waits or skips speaking.
   */
  private var ttsReady = false
  private var focus: AudioFocusRequest? = null
  private val main = Handler(Looper.getMainLooper())
  private var rec: SpeechRecognizer? = null
  // 要不要自己錄音再交給辨識。Android 13+ 才能指定辨識的音源,否則由系統自己錄。
  private var ownAudio = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU

  override fun onCreate() {
    super.onCreate()
    instance = this
    val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    // The channel is created only when missing, so repeated starts reuse it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel("valrito_voice") == null) {
      nm.createNotificationChannel(NotificationChannel("valrito_voice", "免手動模式", NotificationManager.IMPORTANCE_LOW))
    }
    val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, "valrito_voice")
            else @Suppress("DEPRECATION") Notification.Builder(this)
    val open = PendingIntent.getActivity(this, 0, packageManager.getLaunchIntentForPackage(packageName),
      PendingIntent.FLAG_IMMUTABLE)
    b.setSmallIcon(applicationInfo.icon).setContentTitle("免手動模式開啟中")
      .setContentText("有新訊息會念給你聽,用講的回覆").setOngoing(true).setContentIntent(open)
    // On Android 11+ the microphone service type is declared, which lets this foreground service
    // record.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) startForeground(7102, b.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
    else startForeground(7102, b.build())

    tts = TextToSpeech(this) { s ->
      if (s != TextToSpeech.SUCCESS) return@TextToSpeech
      tts!!.let {
        // setLanguage returns a negative value for missing or unsupported languages, so Taiwan
        // Chinese is tried first, then Traditional Chinese, then generic Chinese without a check.
        if (it.setLanguage(Locale.TAIWAN) < 0 && it.setLanguage(Locale.TRADITIONAL_CHINESE) < 0)
          it.setLanguage(Locale.CHINESE)
        it.setSpeechRate(1.05f)
      }
      ttsReady = true
      say("免手動模式開啟了") {}
    }
  }

  override fun onDestroy() {
    instance = null
    // Work still posted (a listen retry, a timeout, a wait for speech) is dropped with the service.
    main.removeCallbacksAndMessages(null)
    try { rec?.destroy() } catch (_: Exception) {}
    tts?.shutdown()
    releaseFocus()
    super.onDestroy()
  }

  override fun onBind(i: Intent?): IBinder? = null

  /** 把一則訊息排進佇列,閒著就開始念。 */
  fun enqueue(it: Item): Boolean = main.post {
    // 同一則對話已在佇列裡就併成一段
    val merged = queue.find { q -> q.key == it.key }
    // Messages from the same conversation become one spoken block, e.g. "hi" then "ok" becomes
    // "hi。ok". The returned Boolean is whether the post was queued.
    if (merged != null) { merged.text += "。" + it.text }
    else queue.addLast(it)
    // If a conversation is already in progress, the item just waits in the queue until the chain
    // reaches it.
    if (!busy) next()
  }

  private fun next() {
    // An empty queue ends the session: busy clears, focus is released and the log is uploaded.
    val it = queue.removeFirstOrNull() ?: run { busy = false; releaseFocus(); uploadLog(); return }
    busy = true
    // Called for every item, but focus is requested only while none is held.
    grabFocus()
    // Group messages name the sender and the group; direct chats name just the chat.
    val who = if (it.isGroup) "${it.sender}在${it.chat}" else it.chat
    // 只能看不能回的訊息,念完就換下一則。
    if (!NotifService.replyActions.containsKey(it.key)) {
      say("${who}傳${it.app}:${it.text}") { next() }
      return
    }
    note("念:${it.chat}")
    // The reply dialogue starts at round 0 with no draft.
    say("${who}傳${it.app}:${it.text}。要怎麼回?") { listen { heard -> handle(it, heard, null, 0) } }
  }

  /** 聽到一句,交 AI 判斷;它若有疑惑就追問,直到確定或作罷。 */
  private fun handle(it: Item, heard: String?, draft: String?, round: Int) {
    // heard is null when both listen attempts yielded no text.
    note(if (heard == null) "沒聽到文字" else "聽到:${heard}")
    if (heard == null) { say(if (draft == null) "沒聽到,先不回。" else "沒聽到,先不送。") { next() }; return }
    // Each follow-up passes round + 1, so the sixth follow-up (round 6) gives up without sending.
    if (round >= 6) { say("先不回了,你再到${it.app}回。") { next() }; return }
    // The HTTP call blocks, so it runs off the main thread; its result is posted back because say,
    // listen and the queue are main-thread only.
    Thread {
      val r = askVoice(it, heard, draft)
      main.post {
        // The AI answered after the service was stopped: nothing more is said or heard.
        if (instance !== this) return@post
        // A response with no action (an error object or empty JSON) falls through to the else
        // branch.
        val action = r.optString("action")
        note("判斷:${action}")
        when (action) {
          "reply" -> {
            val text = r.optString("text")
            note("擬好:${text}")
            // 要人點頭才送。
            val prefix = if (draft == null) "我要回:" else "改成:"
            // The spoken draft becomes the draft for the next round, so a following "send" action
            // sends exactly this text.
            say("${prefix}${text}。可以嗎?") { listen { yes -> handle(it, yes, text, round + 1) } }
          }
          "ask" -> say(r.optString("say").ifEmpty { "要怎麼回?" }) { listen { more -> handle(it, more, draft, round + 1) } }
          "send" -> {
            // 沒有草稿就沒得送。
            val ok = draft != null && NotifService.reply(applicationContext, it.key, draft)
            note(if (ok) "已送出" else "送出失敗")
            // Both outcomes move on to the next queued item.
            say(if (ok) "送出了。" else "沒送出去,等一下到${it.app}回。") { next() }
          }
          "skip" -> say("好,先不回。") { next() }
          else -> say(r.optString("error").ifEmpty { "AI 現在沒回應,等一下再回。" }) { next() }
        }
      }
    }.start()
  }

  /** 把聽到的話、目前草稿和這個對話最近 20 則訊息送給 AI,回傳它的判斷。 */
  private fun askVoice(it: Item, heard: String?, draft: String?): JSONObject {
    try {
      val ctx = applicationContext
      // All stored messages are scanned; only those matching this item's app and chat are kept.
      val all = NotifService.load(ctx)
      val msgs = JSONArray()
      for (i in 0 until all.length()) {
        val o = all.getJSONObject(i)
        if (o.optString("app") == it.app && o.optString("chat") == it.chat)
          msgs.put(JSONObject().put("sender", o.optString("sender")).put("text", o.optString("text")).put("me", o.optBoolean("me")))
      }
      val tail = JSONArray()
      // Keeps the last 20 matches, e.g. with 35 matches indices 15 through 34 are sent.
      for (i in maxOf(0, msgs.length() - 20) until msgs.length()) tail.put(msgs.get(i))
      val body = JSONObject().put("app", it.app).put("chat", it.chat)
        .put("heard", heard).put("draft", draft ?: "").put("messages", tail).toString()
      val conn = URL("$apiBase/api/assist/voice").openConnection() as HttpURLConnection
      // 15 s to connect and up to 60 s to read, since the server waits for the AI.
      conn.requestMethod = "POST"; conn.connectTimeout = 15000; conn.readTimeout = 60000
      conn.doOutput = true
      conn.setRequestProperty("content-type", "application/json")
      conn.setRequestProperty("authorization", "Bearer $token")
      conn.outputStream.use { it.write(body.toByteArray()) }
      val code = conn.responseCode
      // Error statuses carry their body on errorStream, which is read so the error code can be
      // inspected.
      val s = (if (code < 400) conn.inputStream else conn.errorStream).bufferedReader().use { it.readText() }
      // A body that is not JSON becomes an empty object rather than throwing.
      val r = try { JSONObject(s) } catch (_: Exception) { JSONObject() }
      // 401 asks the user to log in again, an "ai_consent" code asks for AI consent, and any other
      // failure gets a generic message; all are returned under "error" for handle to speak.
      if (code >= 400) return when {
        code == HttpURLConnection.HTTP_UNAUTHORIZED -> JSONObject().put("error", "要先在 ValriTo 重新登入。")
        r.optString("code") == "ai_consent" -> JSONObject().put("error", "要先在 ValriTo 裡同意使用 AI。")
        else -> JSONObject().put("error", "AI 現在沒回應,等一下再回。")
      }
      // A successful body is passed through unchanged, so its action, text and say fields drive
      // handle.
      return r
    } catch (_: Exception) { return JSONObject().put("error", "網路有問題,等一下再回。") }
  }

  /** 佇列念完時把事件記錄送到伺服器。 */
  private fun uploadLog() {
    // The log is copied under its lock so the recording thread cannot change it while it is read.
    val lines = JSONArray()
    // 名字跟內容不上傳,只留事件類型。
    for (l in synchronized(log) { log.toList() }) lines.put(l.replace(Regex("(念:|聽到:|擬好:).*"), "$1…"))
    Thread {
      try {
        val conn = URL("$apiBase/api/debug/voicelog").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"; conn.connectTimeout = 10000; conn.readTimeout = 10000
        conn.doOutput = true; conn.setRequestProperty("content-type", "application/json")
        conn.setRequestProperty("authorization", "Bearer $token")
        conn.outputStream.use { it.write(JSONObject().put("lines", lines).toString().toByteArray()) }
        // Reading responseCode makes the request actually go out; the result is ignored.
        conn.responseCode
      } catch (_: Exception) {}
    }.start()
  }

  private fun say(text: String, then: () -> Unit) {
    val t = tts
    // If TTS is not ready, it waits 1.5 s once; still not ready then, the text is skipped and the
    // continuation runs anyway, so the chain never stalls.
    if (t == null || !ttsReady) { main.postDelayed({ if (ttsReady) say(text, then) else then() }, 1500); return }
    // A unique id lets the listener ignore callbacks from an utterance that QUEUE_FLUSH cut off.
    val id = "u" + System.nanoTime()
    // The listener is replaced on each call, so only the latest utterance can continue the chain.
    t.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
      override fun onStart(u: String?) {}
      // TTS callbacks arrive off the main thread, so the continuation is posted back to it.
      override fun onDone(u: String?) { if (u == id) main.post { then() } }
      @Deprecated("Deprecated in Java") override fun onError(u: String?) { if (u == id) main.post { then() } }
    })
    val p = Bundle().apply { putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC) }
    // A rejected utterance gets no callback, so the continuation runs at once.
    if (t.speak(text, TextToSpeech.QUEUE_FLUSH, p, id) != TextToSpeech.SUCCESS) main.post { then() }
  }

  /**
   * 聽一次;帶著錯誤碼沒聽到就隔 300ms 再聽一次。
   */
  private fun listen(then: (String?) -> Unit) {
    // Only one retry: the second attempt's error is dropped and its text, possibly null, is final.
    listenOnce { text, err ->
      // 權限、用戶端或錄音錯誤時,重試前先換另一種音源。
      if (text == null && err != null && (err == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS || err == SpeechRecognizer.ERROR_CLIENT || err == SpeechRecognizer.ERROR_AUDIO) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        // Switching source makes the retry use the other capture path (own recording or system
        // recording).
        ownAudio = !ownAudio
      // A result with text, or null with no error code (e.g. no recognizer), is final and is not
      // retried.
      if (text == null && err != null) main.postDelayed({ listenOnce { t, _ -> then(t) } }, 300) else then(text)
    }
  }

  private fun listenOnce(then: (String?, Int?) -> Unit) {
    // With no recognizer on the device, the listen ends at once with no text and no error, so it
    // is not retried.
    if (!SpeechRecognizer.isRecognitionAvailable(this)) { note("手機沒有語音辨識"); then(null, null); return }
    // Any previous recognizer is destroyed before a new one is created, so only one is ever
    // active.
    try { rec?.destroy() } catch (_: Exception) {}
    val r = SpeechRecognizer.createSpeechRecognizer(this)
    rec = r
    // The mode is captured now, so a later toggle of ownAudio affects only the next listen.
    val own = ownAudio
    val st = ListenState(own)
    // recording is cleared even on a repeat call, so the capture thread always stops; the settled
    // flag lets only the first call deliver a result.
    fun settle(text: String?, err: Int?) {
      st.recording = false
      if (st.settled) return; st.settled = true
      // 只交差一次;在主執行緒放掉辨識器再回呼
      main.post {
        try { r.destroy() } catch (_: Exception) {}
        // Blank or whitespace-only text is delivered as null.
        val cleaned = text?.trim()?.takeIf { it.isNotEmpty() }
        // Clears the field only if a newer listen has not already replaced this recognizer.
        if (rec === r) rec = null
        then(cleaned, err)
      }
    }
    r.setRecognitionListener(object : RecognitionListener {
      override fun onReadyForSpeech(p: Bundle?) { note("開始聽") }
      override fun onBeginningOfSpeech() {}
      override fun onRmsChanged(v: Float) {}
      override fun onBufferReceived(b: ByteArray?) {}
      override fun onEndOfSpeech() { st.recording = false }
      override fun onPartialResults(p: Bundle?) {
        // The newest non-blank partial is kept as a fallback for errors and timeouts.
        val t = p?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.takeIf { it.isNotBlank() }
        if (t != null) st.partial = t
      }
      override fun onEvent(t: Int, b: Bundle?) {}
      override fun onError(e: Int) {
        // Errors after a result has been delivered are ignored.
        if (st.settled) return
        val name = ERR[e]
        note("辨識錯誤 $e ${name ?: ""}${if (own) "(自己錄)" else "(系統錄)"},半途字數 ${st.partial.length}")
        // 已經有半句就當結果交出,否則交出錯誤碼。
        if (st.partial.isNotEmpty()) settle(st.partial, null)
        else settle(null, e)
      }
      override fun onResults(res: Bundle?) {
        // Takes the first non-blank candidate among up to three results.
        val full = res?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull { it.isNotBlank() }
        note("結果字數 ${full?.length ?: 0},半途字數 ${st.partial.length}")
        val s = full ?: st.partial.takeIf { it.isNotEmpty() }
        // Neither a full nor a partial result counts as NO_MATCH, which makes listen retry.
        settle(s, if (s == null) SpeechRecognizer.ERROR_NO_MATCH else null)
      }
    })
    // Asks for free-form zh-TW speech with partial results, ending after 1.5 s of silence.
    val i = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
      .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
      .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-TW")
      .putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 1500L)
      .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
      .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
    // 自己錄音時,經由管道把 16kHz 單聲道 PCM 交給辨識器。
    var pipe: ParcelFileDescriptor? = null
    // The read end of the pipe goes to the recognizer; the capture thread writes raw PCM into the
    // write end.
    if (own) {
    val p = ParcelFileDescriptor.createPipe()
    pipe = p[0]
    i.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, p[0])
      .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1)
      .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
      .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, 16000)
    Thread {
      val out = ParcelFileDescriptor.AutoCloseOutputStream(p[1])
      var ar: AudioRecord? = null
      try {
        // The buffer is at least 6400 bytes, which is 200 ms at 16000 samples/s × 2 bytes; each
        // read takes up to 3200 bytes, or 100 ms.
        val size = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        ar = AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(size, 6400))
        ar.startRecording()
        // 開不起來就記下來
        if (ar.recordingState != AudioRecord.RECORDSTATE_RECORDING) note("自己錄音開不起來")
        val buf = ByteArray(3200)
        // Samples are little-endian signed 16-bit, e.g. bytes 0x00, 0x80 give -32768, so the peak
        // is 32768.
        var peak = 0
        val startedAt = System.currentTimeMillis()
        // Capture stops when recording is cleared or after 20 s, whichever comes first.
        while (st.recording && System.currentTimeMillis() - startedAt < 20000) {
          // A read of zero or an error code ends capture.
          val n = ar.read(buf, 0, buf.size); if (n <= 0) break
          // 記下最大音量,看得出麥克風有沒有收到聲音
          var i = 0; while (i < n - 1) { val s = kotlin.math.abs(((buf[i].toInt() and 0xff) or (buf[i + 1].toInt() shl 8)).toShort().toInt()); if (s > peak) peak = s; i += 2 }
          out.write(buf, 0, n)
        }
        note("錄音結束,最大音量 $peak")
      } catch (e: Exception) { note("錄音中斷 ${e.javaClass.simpleName}") } finally {
        // Closing the write end tells the recognizer the audio stream has ended.
        try { ar?.stop() } catch (_: Exception) {}
        try { ar?.release() } catch (_: Exception) {}
        try { out.close() } catch (_: Exception) {}
      }
    }.start()
    }
    // Recognition starts only after the intent, and in own-audio mode the pipe, are fully set up.
    r.startListening(i)
    // 辨識器已拿到讀端,一秒後關掉自己這份
    pipe?.let { readEnd -> main.postDelayed({ try { readEnd.close() } catch (_: Exception) {} }, 1000) }
    // A 20 s watchdog: if nothing has settled, it stops the recognizer, then 2 s later delivers
    // the partial text or a SPEECH_TIMEOUT error; settle ignores this if a real result came first.
    main.postDelayed({
      if (!st.settled) { try { r.stopListening() } catch (_: Exception) {}
        // 停了再等兩秒讓它吐剩的半句,再交差
        main.postDelayed({ settle(st.partial.takeIf { it.isNotEmpty() }, if (st.partial.isEmpty()) SpeechRecognizer.ERROR_SPEECH_TIMEOUT else null) }, 2000)
      }
    }, 20000)
  }

  private fun grabFocus() {
    // Focus is requested only on Android 8+ and only while none is held, so one request spans the
    // whole queue.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focus == null) {
      val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
      // Transient focus with assistant/speech attributes asks other audio to pause or duck while
      // this service talks and listens.
      val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANT)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()).build()
      am.requestAudioFocus(req)
      focus = req
    }
  }

  private fun releaseFocus() {
    // With no focus held this does nothing, so it can safely run on every empty-queue pass and in
    // onDestroy.
    val f = focus ?: return
    (getSystemService(Context.AUDIO_SERVICE) as AudioManager).abandonAudioFocusRequest(f)
    focus = null
  }

}
