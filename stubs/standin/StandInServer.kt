// Stand-in for the app's AI server (POST /api/assist/kb, /api/assist/voice, /api/debug/voicelog,
// /api/assist/sms with a Bearer token) and for the Vosk model download site (GET /models/NAME.zip
// from a folder). A plain JDK HttpServer on 127.0.0.1; every answer is computed from the request,
// and its renderings are marked as the stand-in's own (no real translation happens here).
// Run alone: args port [token] [zipDir]; it prints its URL and serves until killed.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class StandInServer(private val port: Int = 0, val token: String, val zipDir: File? = null) {

    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    private val lines = Collections.synchronizedList(ArrayList<String>())

    /** Lines received at /api/debug/voicelog, oldest first. */
    val voiceLog: List<String> get() = synchronized(lines) { lines.toList() }

    val url: String get() = "http://127.0.0.1:${server!!.address.port}"

    fun start(): StandInServer {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        pool = Executors.newCachedThreadPool { r -> Thread(r, "standin").apply { isDaemon = true } }
        s.executor = pool
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        if (path.startsWith("/models/")) return model(ex, path.removePrefix("/models/"))
        if (ex.requestMethod != "POST") return json(ex, 405, err("POST only"))
        if (ex.requestHeaders.getFirst("authorization") != "Bearer $token") return json(ex, 401, err("bad token"))
        val body = try {
            JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
        } catch (e: Exception) {
            return json(ex, 400, err("body is not JSON"))
        }
        when (path) {
            "/api/assist/kb" -> kb(body)
            "/api/assist/voice" -> voice(body)
            "/api/debug/voicelog" -> {
                val a = body.optJSONArray("lines") ?: JSONArray()
                for (i in 0 until a.length()) lines.add(a.optString(i))
                JSONObject().put("ok", true)
            }
            "/api/assist/sms" -> {
                val text = body.optString("text")
                JSONObject().put("translation", "[中譯·${langOf(text)}] $text")
            }
            else -> null
        }.let { if (it == null) json(ex, 404, err("no such endpoint: $path")) else json(ex, if (it.has("error")) 400 else 200, it) }
    }

    private fun kb(b: JSONObject): JSONObject {
        val text = b.optString("text")
        val tone = b.optString("tone")
        return when (val mode = b.optString("mode")) {
            "out" -> {
                val lang = b.optString("lang")
                JSONObject().put("text", "[$lang·$tone] ${render(text)}${ENDINGS[tone] ?: "."}")
                    .put("back", "[回譯] $text")
            }
            "in" -> {
                val lang = langOf(text)
                val snip = text.trim().take(20)
                val replies = JSONArray()
                    .put(JSONObject().put("zh", "($tone)收到:「$snip」").put("out", "[$lang·$tone] Got it: $snip"))
                    .put(JSONObject().put("zh", "($tone)我想一下「$snip」再回你").put("out", "[$lang·$tone] Let me think about: $snip"))
                JSONObject().put("text", "[中譯·$lang] $text").put("lang", lang).put("replies", replies)
            }
            "learn" -> {
                // Capitalised words of the rendering, after its [..] tag, paired in order with the
                // Han runs of the source.
                val out = b.optString("out").replace(Regex("^\\[[^]]*]\\s*"), "")
                val names = Regex("\\b[A-Z][a-z]+\\b").findAll(out).map { it.value }.toList()
                val runs = HAN_RUN.findAll(text).map { it.value }.toList()
                val saved = JSONArray()
                runs.zip(names).forEach { (src, dst) -> saved.put(JSONObject().put("src", src).put("dst", dst)) }
                JSONObject().put("saved", saved)
            }
            else -> err("unknown mode: $mode")
        }
    }

    private fun voice(b: JSONObject): JSONObject {
        val heard = b.optString("heard").trim()
        val draft = b.optString("draft")
        return when {
            Regex("不用|不要|算了|別回|skip", RegexOption.IGNORE_CASE).containsMatchIn(heard) -> JSONObject().put("action", "skip")
            draft.isNotEmpty() && Regex("好|可以|對|送出|ok|yes", RegexOption.IGNORE_CASE).containsMatchIn(heard) ->
                JSONObject().put("action", "send")
            heard.length < 2 -> JSONObject().put("action", "ask").put("say", "要回什麼?")
            else -> JSONObject().put("action", "reply").put("text", heard.trimEnd('。'))
        }
    }

    private fun model(ex: HttpExchange, name: String) {
        val f = zipDir?.let { File(it, name) }
        if (ex.requestMethod != "GET" || f == null || !name.endsWith(".zip") || name.contains('/') || !f.isFile) {
            return json(ex, 404, err("no model $name"))
        }
        ex.responseHeaders.set("content-type", "application/zip")
        ex.sendResponseHeaders(200, f.length())
        f.inputStream().use { it.copyTo(ex.responseBody) }
    }

    private fun json(ex: HttpExchange, code: Int, o: JSONObject) {
        val bytes = o.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("content-type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun err(msg: String) = JSONObject().put("error", msg)

    companion object {
        private val HAN_RUN = Regex("[\\u3400-\\u9fff]+")
        private val SYLLABLES = listOf("ba", "ki", "mo", "ru", "se", "ta", "no", "vi", "le", "zu", "pa", "go", "hi", "ne", "da", "lu")
        private val ENDINGS = mapOf("正式" to ".", "客氣" to ", please.", "輕鬆" to "~", "幽默" to " :)", "高情商" to "!", "暖心" to " ♡")

        /** Each Han run becomes a capitalised pseudo-word, a syllable per character; the rest stays. */
        fun render(text: String): String = HAN_RUN.replace(text.trim()) { m ->
            m.value.map { SYLLABLES[it.code % SYLLABLES.size] }.joinToString("").replaceFirstChar { it.uppercase() } + " "
        }.trim().trimEnd('。', '.', '!', '?', '！', '？').trim()

        /** The keyboard's LANGS name of the text's script; "中文" for Han only. */
        fun langOf(text: String): String = when {
            text.any { it in '\u3041'..'\u30fa' } -> "日文"
            text.any { it in '\uac00'..'\ud7a3' || it in '\u1100'..'\u11ff' || it in '\u3130'..'\u318f' } -> "韓文"
            text.any { it in '\u0e00'..'\u0e7f' } -> "泰文"
            text.any { it in '\u1ea0'..'\u1ef9' || it in "ăđơưĂĐƠƯ" } -> "越南文"
            text.any { it in 'a'..'z' || it in 'A'..'Z' || it in '\u00c0'..'\u024f' } -> "英文"
            else -> "中文"
        }
    }
}

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8080
    val s = StandInServer(port, args.getOrNull(1) ?: "secret", args.getOrNull(2)?.let { File(it) }).start()
    println(s.url)
    Thread.currentThread().join()
}
