/*
 * Downloads offline speech-recognition models and ML Kit translation packs, then runs recognition
 * with translation into Chinese on the device. download works on a background thread: it streams a
 * zip over HTTP, unpacks it under filesDir/vosk/<lang>, writes a "ready" marker, then waits until
 * the translation pack has finished downloading. Progress and completion go out through emit.
 * status reads the marker, the downloaded translation packs and the shared downloading set. start
 * requires the marker and calls stop first, so only one model, recognizer and service are held at
 * a time.
 */
package expo.modules.notiflistener

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.TranslateRemoteModel
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.Translator
import com.google.mlkit.nl.translate.TranslatorOptions
import org.json.JSONObject
import org.vosk.Model
import org.vosk.Recognizer
import org.vosk.android.RecognitionListener
import org.vosk.android.SpeechService
import java.io.File
import java.io.FilterInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipInputStream

/*
 * 離線域：下載 Vosk 模型（聲音→文字）與 ML Kit 語言包（翻譯）到手機後就不用網路。
 */
object Offline {

    // 事件回呼，由外部接上
    var emit: ((Map<String, Any?>) -> Unit)? = null

    // 模型下載站，可指向別的主機
    var modelBase = "https://alphacephei.com/vosk/models"

    /**
     * Supported language codes, each mapped to the archive fetched as <name>.zip from modelBase;
     * status reports exactly these keys, and download rejects any other code.
     */
    private val VOSK = mapOf(
        "en" to "vosk-model-small-en-us-0.15",
        "ja" to "vosk-model-small-ja-0.22",
        "ko" to "vosk-model-small-ko-0.22",
        "zh" to "vosk-model-small-cn-0.22",
        "fr" to "vosk-model-small-fr-0.22",
        "de" to "vosk-model-small-de-0.15",
        "es" to "vosk-model-small-es-0.42",
        "it" to "vosk-model-small-it-0.22",
        "pt" to "vosk-model-small-pt-0.3",
        "ru" to "vosk-model-small-ru-0.22",
        "vi" to "vosk-model-small-vn-0.4",
        "tr" to "vosk-model-small-tr-0.3",
        "hi" to "vosk-model-small-hi-0.22"
    )
    // Vosk 代碼 → ML Kit 語言碼（zh 例外：來源只走翻成中文）
    private val MLKIT = mapOf(
        "en" to "en", "ja" to "ja", "ko" to "ko", "fr" to "fr",
        "de" to "de", "es" to "es", "it" to "it", "pt" to "pt",
        "ru" to "ru", "vi" to "vi", "tr" to "tr", "hi" to "hi"
    )

    private fun dir(ctx: Context, lang: String) = File(ctx.filesDir, "vosk/$lang")
    /**
     * The marker is the only test of a complete model, so a partly unpacked folder without it
     * counts as not downloaded and is wiped on the next download.
     */
    private fun ready(ctx: Context, lang: String) = File(dir(ctx, lang), "ready").exists()

    /**
     * The answer arrives in ML Kit's callback. "tr" for a non-zh language needs both its own pack
     * and the Chinese pack, since translation runs into Chinese; ja is true only when "ja" and
     * "zh" are both present.
     */
    fun status(ctx: Context, done: (Map<String, Any>) -> Unit) {
        val rmm = RemoteModelManager.getInstance()
        rmm.getDownloadedModels(TranslateRemoteModel::class.java)
            .addOnSuccessListener { models ->
                val got = models.map { it.language }.toSet() // {"en","ja","zh"...}
                done(VOSK.keys.associateWith { lang ->
                    mapOf(
                        "stt" to ready(ctx, lang),
                        // zh 特例：來源即中文，不需翻譯模型
                        "tr" to (lang == "zh" || (MLKIT[lang] in got && "zh" in got)),
                        "busy" to downloading.contains(lang)
                    )
                })
            }
            .addOnFailureListener {
                // If the translation packs cannot be listed, every language reports "tr" false,
                // while "stt" and "busy" are still checked.
                done(VOSK.keys.associateWith { mapOf("stt" to ready(ctx, it), "tr" to false, "busy" to downloading.contains(it)) })
            }
    }

    fun onWifi(ctx: Context): Boolean {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val cap = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        // An unmetered active network is taken as Wi-Fi; with no active network the result is
        // false.
        return cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }

    // Download threads remove from it while calls add and status reads it, so it is synchronized.
    private val downloading = java.util.Collections.synchronizedSet(mutableSetOf<String>())

    // 下載語音模型 + 翻譯模型。done 回傳錯誤字串或 null=成功
    fun download(ctx: Context, lang: String, done: (String?) -> Unit) {
        val voskName = VOSK[lang] ?: return done("不支援這個語言")
        // add returns false when this language is already downloading, so the call returns null at
        // once; the running download's outcome comes later through the "downloaded" event.
        if (!downloading.add(lang)) return done(null) // 已在下載中
        Thread {
            var err: String? = null
            try {
                // The speech step is skipped once the marker exists, so a retry after a failed
                // translation download only fetches the translation pack.
                if (!ready(ctx, lang)) {
                    val d = dir(ctx, lang)
                    // Clears files left by an interrupted attempt so stale entries never mix with
                    // the new model.
                    d.deleteRecursively(); d.mkdirs()
                    val conn = URL("$modelBase/$voskName.zip").openConnection() as HttpURLConnection
                    conn.connectTimeout = 20000
                    conn.readTimeout = 60000
                    // contentLengthLong is -1 when the server sends no length; then no progress is
                    // sent.
                    val total = conn.contentLengthLong
                    var got = 0L
                    var lastPct = -1
                    // 計算已讀位元組，百分比變動時送出進度事件
                    val counting = object : FilterInputStream(conn.inputStream) {
                        override fun read(b: ByteArray, off: Int, len: Int): Int {
                            val n = super.read(b, off, len)
                            if (n > 0 && total > 0) {
                                got += n
                                // For example, 12,000,000 of 40,000,000 bytes gives 30. Because an
                                // event is sent only when the percentage changes, there are at
                                // most about 101 progress events.
                                val pct = (got * 100 / total).toInt()
                                if (pct != lastPct) { lastPct = pct; emit?.invoke(mapOf("type" to "progress", "lang" to lang, "pct" to pct)) }
                            }
                            return n
                        }
                    }
                    // 邊下載邊解壓：zip 內模型在單一根資料夾，剝掉第一層再寫入
                    ZipInputStream(counting.buffered()).use { zis ->
                        var e = zis.nextEntry
                        while (e != null) {
                            // Drops the archive's top folder, so
                            // "vosk-model-small-en-us-0.15/am/final.mdl" becomes "am/final.mdl".
                            // The root entry itself becomes empty and is skipped, as are names
                            // containing "..".
                            val rel = e.name.substringAfter('/', "")
                            if (rel.isNotEmpty() && !rel.contains("..")) {
                                val out = File(d, rel)
                                if (e.isDirectory) out.mkdirs()
                                else { out.parentFile?.mkdirs(); out.outputStream().use { o -> zis.copyTo(o) } }
                            }
                            e = zis.nextEntry
                        }
                    }
                    // Written only after every entry is extracted, so ready() turns true only for
                    // a finished model; its text is the archive name.
                    File(d, "ready").writeText(voskName)
                }
                // Chinese speech is never translated, so zh needs no translation pack.
                if (lang != "zh") {
                    val lock = Object()
                    var fin = false
                    var failure: String? = null
                    // Its own client, closed when done, so the cached translator that a running
                    // recognition uses for another language stays open.
                    val t = Translation.getClient(TranslatorOptions.Builder()
                        .setSourceLanguage(MLKIT[lang] ?: TranslateLanguage.ENGLISH)
                        .setTargetLanguage(TranslateLanguage.CHINESE).build())
                    // Default conditions put no network-type limit on the pack download.
                    t.downloadModelIfNeeded(DownloadConditions.Builder().build())
                        .addOnSuccessListener { synchronized(lock) { fin = true; lock.notifyAll() } }
                        .addOnFailureListener {
                            synchronized(lock) { failure = it.message ?: "翻譯模型下載失敗"; fin = true; lock.notifyAll() }
                        }
                    synchronized(lock) {
                        // Blocks only this download thread until a listener sets fin; the 1-second
                        // timeout and the loop recheck fin after any wakeup.
                        while (!fin) lock.wait(1000) // 等翻譯模型下載完成
                    }
                    t.close()
                    if (failure != null) err = failure
                }
            } catch (e: Exception) {
                // A connection, extraction or wait error ends the attempt without writing the
                // marker, so the next download starts the speech model over.
                err = "下載失敗:" + (e.message ?: e.javaClass.simpleName)
            }
            // Removed before the events go out, so a status call made in reaction to "downloaded"
            // sees busy false.
            downloading.remove(lang)
            emit?.invoke(mapOf("type" to "downloaded", "lang" to lang, "error" to err))
            done(err)
        }.start()
    }

    // ---- 翻譯 ----
    private var tr: Translator? = null
    private var curLang = "en"
    /**
     * Holds one cached client and reuses it while the language is unchanged. Switching closes the
     * old client first. Codes missing from MLKIT fall back to English as the source.
     */
    private fun translator(lang: String): Translator {
        tr?.let { if (curLang == lang) return it }
        tr?.close()
        curLang = lang
        return Translation.getClient(
            TranslatorOptions.Builder()
                .setSourceLanguage(MLKIT[lang] ?: TranslateLanguage.ENGLISH)
                .setTargetLanguage(TranslateLanguage.CHINESE).build()
        ).also { tr = it }
    }
    // 通用翻譯：任一 ML Kit 語言對。未知語言/同語言 → 原文 pass-through；翻譯失敗 → null
    private val pairs = mutableMapOf<String, Translator>()
    fun translate(text: String, from: String, to: String, done: (String?) -> Unit) {
        // "zh" maps to Chinese on either side; other codes go through MLKIT, where an unknown code
        // gives null.
        val src = if (from == "zh") TranslateLanguage.CHINESE else MLKIT[from]
        val dst = if (to == "zh") TranslateLanguage.CHINESE else MLKIT[to]
        if (src == null || dst == null || src == dst) { done(text); return } // 未知語言 / 同語言 → pass-through
        val k = "$from>$to"
        // One client is cached per direction key, such as "ja>zh", and reused on later calls. A
        // failed translation, for example because the pack is missing, reports null.
        val c = pairs.getOrPut(k) { Translation.getClient(TranslatorOptions.Builder().setSourceLanguage(src).setTargetLanguage(dst).build()) }
        c.translate(text).addOnSuccessListener { done(it) }.addOnFailureListener { done(null) }
    }

    // ---- 語音 ----
    private var model: Model? = null
    private var svc: SpeechService? = null
    private var recognizer: Recognizer? = null

    // 啟動辨識。失敗回傳訊息；成功回 null（結果走 emit 事件）
    // once=true：辨識到第一句就自動停
    fun start(ctx: Context, lang: String, once: Boolean = false, translate: Boolean = true): String? {
        if (!ready(ctx, lang)) return "這個語言還沒下載"
        // Releases any previous session before loading a new model, so repeated starts don't hold
        // two models.
        stop()
        return try {
            val m = Model(dir(ctx, lang).absolutePath).also { model = it }
            // The recognizer and the capture service both use 16000 Hz.
            val s = SpeechService(Recognizer(m, 16000.0f).also { recognizer = it }, 16000.0f).also { svc = it }
            // No translator is used for Chinese or when translation is off.
            val trans = if (lang != "zh" && translate) translator(lang) else null
            s.startListening(object : RecognitionListener {
                override fun onPartialResult(h: String?) {
                    // Partial hypotheses are JSON such as {"partial":"..."}; input that cannot be
                    // parsed becomes empty text.
                    val p = try { JSONObject(h ?: "{}").optString("partial") } catch (e: Exception) { "" }
                    emit?.invoke(mapOf("type" to "partial", "text" to tidy(p, lang)))
                }
                override fun onResult(h: String?) {
                    val t = tidy(try { JSONObject(h ?: "{}").optString("text") } catch (e: Exception) { "" }, lang)
                    // Blank results are dropped, so silence sends no final event and doesn't end a
                    // once session.
                    if (t.isBlank()) return
                    // stop is posted to the main thread rather than run inside the recognition
                    // callback that is still executing.
                    if (once) Handler(Looper.getMainLooper()).post { stop() } // 一句話模式：收音自動停
                    if (trans != null) trans.translate(t)
                        .addOnSuccessListener { emit?.invoke(mapOf("type" to "final", "text" to t, "zh" to it)) }
                        .addOnFailureListener { emit?.invoke(mapOf("type" to "final", "text" to t, "zh" to "")) }
                    else emit?.invoke(mapOf("type" to "final", "text" to t, "zh" to if (translate) t else ""))
                }
                // The last result at stop gets the same handling as any sentence.
                override fun onFinalResult(h: String?) { onResult(h) }
                override fun onError(e: Exception?) { emit?.invoke(mapOf("type" to "error", "error" to (e?.message ?: "辨識出錯"))) }
                override fun onTimeout() {}
            })
            null
        } catch (e: Exception) { "啟動失敗:" + e.message }
    }

    fun stop() {
        // Each release has its own try, so one failure doesn't stop the rest; nulling the fields
        // makes a second stop do nothing.
        try { svc?.stop(); svc?.shutdown() } catch (e: Exception) {}
        svc = null
        try { recognizer?.close() } catch (e: Exception) {}
        recognizer = null
        try { model?.close() } catch (e: Exception) {}
        model = null
    }

    // 中/日文去掉所有空格，其他語言只修剪頭尾空白
    private fun tidy(s: String, lang: String): String =
        if (lang == "ja" || lang == "zh") s.replace(" ", "") else s.trim()
}
