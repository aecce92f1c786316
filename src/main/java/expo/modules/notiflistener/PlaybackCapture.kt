package expo.modules.notiflistener

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.util.Base64

// AudioPlaybackCapture（Android 10+）：他アプリの再生音を収録する。
// MediaProjection の同意結果を使って開始し、PCM を PcmMic.onChunk へ流す。
object PlaybackCapture {
    private var projection: MediaProjection? = null
    @Volatile private var running = false
    @Volatile private var thread: Thread? = null

    // 同意ダイアログ結果の受け渡し。start でここから取り出して使う。
    var pendingResult: Pair<Int, Intent>? = null

    // OFF中は録音を継続するが onChunk を呼ばない。
    @Volatile var paused = false

    fun supported() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    fun alive() = running

    // 保留した同意結果があれば取得して録音開始。起動できたかを返す
    // （既に動作中ならそのまま動作中であることを返す）。
    fun start(ctx: Context): Boolean {
        // Unsupported devices return false. A second call while capturing returns true and keeps
        // the capture that is already running.
        if (!supported() || running) return running
        val (code, data) = pendingResult ?: return false
        // The consent result is cleared before use, so each one is tried at most once, even if
        // starting fails.
        pendingResult = null

        val mgr = ctx.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        val mp = try {
            mgr.getMediaProjection(code, data)
        } catch (e: Exception) {
            null
        } ?: return false
        projection = mp

        // Only on API 34 and later does a system-side end of the projection run stop() here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            mp.registerCallback(object : MediaProjection.Callback() {
                override fun onStop() { stop() }
            }, null)
        }

        val config = AudioPlaybackCaptureConfiguration.Builder(mp)
            .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
            .addMatchingUsage(AudioAttributes.USAGE_GAME)
            .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
            // 自分のアプリの音は含めない。
            .excludeUid(ctx.applicationInfo.uid)
            .build()

        val rate = 16000
        val format = AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setSampleRate(rate)
            .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
            .build()
        val minBuf = AudioRecord.getMinBufferSize(
            rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        )
        val record = try {
            AudioRecord.Builder()
                .setAudioFormat(format)
                .setBufferSizeInBytes(maxOf(minBuf, rate))
                .setAudioPlaybackCaptureConfig(config)
                .build()
        } catch (e: Exception) {
            mp.stop(); projection = null; return false
        }
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release(); mp.stop(); projection = null; return false
        }

        running = true
        paused = false

        Thread {
            // Each start's thread loops only while it is still the current one, so a thread left
            // blocked in read by stop() ends there even if start() has run again.
            val me = Thread.currentThread()
            // 16000 / 4 = 4000 samples, which is 8000 bytes per chunk.
            val chunkSamples = maxOf(rate / 4, 1) // 約250ms
            val shorts = ShortArray(chunkSamples)
            val bytes = ByteArray(chunkSamples * 2)
            try {
                record.startRecording()
                while (thread === me) {
                    var filled = 0
                    while (filled < chunkSamples && thread === me) {
                        val n = record.read(shorts, filled, chunkSamples - filled)
                        // A zero result ends the fill early, so a chunk can hold fewer than
                        // chunkSamples samples. Only filled * 2 bytes are encoded. A negative
                        // result is an error (e.g. the projection has ended) and ends the capture.
                        if (n > 0) filled += n else if (n < 0) error("read $n") else break
                    }
                    if (thread !== me) break
                    // 16bit PCM をリトルエンディアンのバイト列へ
                    for (i in 0 until filled) {
                        val v = shorts[i].toInt()
                        bytes[i * 2] = (v and 0xff).toByte()
                        bytes[i * 2 + 1] = ((v shr 8) and 0xff).toByte()
                    }
                    // While paused, reading keeps going so the recorder stays drained, and the
                    // data is dropped.
                    if (!paused) PcmMic.onChunk?.invoke(
                        Base64.encodeToString(bytes, 0, filled * 2, Base64.NO_WRAP)
                    )
                }
            } catch (_: Exception) {
                // 例外で収録終了、後始末へ
            } finally {
                // Only this thread stops and releases the recorder, after stop() or an exception.
                try { record.stop() } catch (_: Exception) {}
                record.release()
                // Ended by an error: the capture and its projection stop, so alive() turns false.
                if (thread === me) stop()
            }
        }.also { thread = it }.start()
        return true
    }

    fun stop() {
        running = false
        // This does not join the thread. The thread exits after its current read returns, even if
        // start() runs again meanwhile.
        thread = null
        try { projection?.stop() } catch (_: Exception) {}
        projection = null
    }
}
