package expo.modules.notiflistener

import android.content.Context
import android.inputmethodservice.InputMethodService
import android.os.Handler
import android.os.Looper
import android.view.inputmethod.InputMethodManager
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONObject

class KeyboardService : InputMethodService() {

    private val main = Handler(Looper.getMainLooper())

    companion object {
        val TONES = listOf("正式", "客氣", "輕鬆", "幽默", "高情商", "暖心")
        private var engine: PinyinEngine? = null

        // 雙鍵盤循環可加入的語言池
        val ALL_KB = listOf("zh", "en", "ko", "ja")

        fun clearLearned(ctx: Context) = PinyinEngine.clearLearned(ctx)
        fun autoTranslate(ctx: Context): Boolean =
            ctx.getSharedPreferences("valrito_kb", Context.MODE_PRIVATE).getBoolean("kb_auto_tr", false)

        fun setAutoTranslate(ctx: Context, on: Boolean) {
            ctx.getSharedPreferences("valrito_kb", Context.MODE_PRIVATE).edit().putBoolean("kb_auto_tr", on).apply()
        }

        // 語音辨識停頓多久自動定案。
        fun voiceSilence(ctx: Context): Int =
            ctx.getSharedPreferences("valrito_kb", Context.MODE_PRIVATE).getInt("voice_silence_ms", 2500)

        fun setVoiceSilence(ctx: Context, ms: Int) {
            // Stored value is clamped, e.g. 15000 is saved as 10000 and -5 as 0.
            ctx.getSharedPreferences("valrito_kb", Context.MODE_PRIVATE).edit().putInt("voice_silence_ms", ms.coerceIn(0, 10000)).apply()
        }
        fun setFuzzy(ctx: Context, on: Boolean) {
            ctx.getSharedPreferences("valrito_kb", Context.MODE_PRIVATE).edit().putBoolean("pinyin_fuzzy", on).apply()
            // The live engine is updated only if one already exists.
            engine?.setFuzzy(on)
        }
        fun setAuth(ctx: Context, token: String, base: String) {
            val sp = ctx.getSharedPreferences("valrito_kb", Context.MODE_PRIVATE)
            sp.edit().putString("token", token).putString("base", base).apply()
        }

        fun setMethod(ctx: Context, m: String) {
            ctx.getSharedPreferences("valrito_kb", Context.MODE_PRIVATE).edit().putString("method", m).apply()
        }

        fun method(ctx: Context): String {
            val sp = ctx.getSharedPreferences("valrito_kb", Context.MODE_PRIVATE)
            // A stored choice always wins, so the locale default is computed and saved only once.
            sp.getString("method", null)?.let { return it }
            // 第一次打開:沒有拼音學習檔的台灣手機預設注音,其它一律拼音。用過就記住。
            val def = if (!File(ctx.filesDir, "pinyin_user.tsv").exists() && Locale.getDefault().country == "TW")
                "zhuyin" else "pinyin"
            sp.edit().putString("method", def).apply()
            return def
        }

        // 雙鍵盤模式下要輪流切換哪幾種語言,存 csv。
        fun kbLangs(ctx: Context): List<String> {
            val sp = ctx.getSharedPreferences("valrito_kb", Context.MODE_PRIVATE)
            // Unknown codes are dropped; if nothing valid remains, this falls back to zh and en.
            val l = (sp.getString("kb_langs", "zh,en") ?: "zh,en").split(",").filter { it in ALL_KB }
            return if (l.isEmpty()) listOf("zh", "en") else l
        }

        fun setKbLangs(ctx: Context, l: List<String>) {
            val sp = ctx.getSharedPreferences("valrito_kb", Context.MODE_PRIVATE)
            // Filtering may save an empty string, which kbLangs reads back as the default.
            sp.edit().putString("kb_langs", l.filter { it in ALL_KB }.joinToString(",")).apply()
        }

        fun simplified(ctx: Context): Boolean =
            ctx.getSharedPreferences("valrito_kb", Context.MODE_PRIVATE).getBoolean("zh_simp", false)

        // 模糊音預設關。
        fun fuzzy(ctx: Context): Boolean =
            ctx.getSharedPreferences("valrito_kb", Context.MODE_PRIVATE).getBoolean("pinyin_fuzzy", false)

        // 本輸入法是否已在系統中啟用。
        fun enabled(ctx: Context): Boolean {
            val imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            return imm.enabledInputMethodList.any { it.packageName == ctx.packageName }
        }
    }

    /**
     * The keyboard never switches to fullscreen extract mode, even in landscape.
     */
    override fun onEvaluateFullscreenMode(): Boolean = false

    // POST /api/assist/kb,在主執行緒回 (物件或 null, 錯誤訊息或 null)。
    private fun postKbCall(
        base: String,
        token: String,
        body: JSONObject,
        cb: (JSONObject?, String?) -> Unit,
    ) {
        // The request blocks the calling thread, so this must not run on the main thread; only the
        // callback is posted back to it.
        try {
            val c = (URL("$base/api/assist/kb").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; doOutput = true
                connectTimeout = 15000; readTimeout = 45000
                setRequestProperty("content-type", "application/json")
                setRequestProperty("authorization", "Bearer $token")
            }
            c.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = c.responseCode
            // A non-200 reply reads errorStream, which can be null; an absent body then parses as
            // an empty object.
            val text = (if (code == 200) c.inputStream else c.errorStream)
                ?.bufferedReader()?.readText() ?: "{}"
            // A body that is not valid JSON becomes an empty object, so the error message falls
            // back to the fixed texts.
            val o = runCatching { JSONObject(text) }.getOrElse { JSONObject() }
            main.post {
                if (code == 200) cb(o, null)
                else cb(null, o.optString("error").ifEmpty {
                    if (code == 401) "請打開 ValriTo App 重新登入" else "翻譯失敗,請再試一次"
                })
            }
        } catch (e: Exception) {
            // Any failure, including a malformed base URL, is reported as a network error.
            main.post { cb(null, "連不上網路,請再試一次") }
        }
    }

}
