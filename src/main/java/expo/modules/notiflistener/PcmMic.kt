package expo.modules.notiflistener

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Base64

// Microphone stream: 16 kHz mono 16-bit little-endian PCM as base64 chunks of about 250 ms,
// handed to onChunk (PlaybackCapture feeds the same callback).
object PcmMic {
  var onChunk: ((String) -> Unit)? = null
  // While muted the microphone keeps being read but no chunk is sent.
  @Volatile var muted = false
  @Volatile private var thread: Thread? = null

  // raw picks the unprocessed source (no noise suppression or gain); a source that can't be
  // opened falls back to the plain microphone. A running stream is stopped first.
  @Synchronized fun start(raw: Boolean = false) {
    stop()
    val rate = 16000
    val minBuf = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
    fun open(src: Int): AudioRecord? = try {
      AudioRecord(src, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(minBuf, rate))
        .takeIf { it.state == AudioRecord.STATE_INITIALIZED || run { it.release(); false } }
    } catch (e: Exception) { null }
    val record = open(if (raw) MediaRecorder.AudioSource.UNPROCESSED else MediaRecorder.AudioSource.VOICE_RECOGNITION)
      ?: open(MediaRecorder.AudioSource.MIC) ?: return
    Thread {
      val me = Thread.currentThread()
      // 16000 / 4 = 4000 samples, 8000 bytes per chunk.
      val chunkSamples = rate / 4
      val shorts = ShortArray(chunkSamples)
      val bytes = ByteArray(chunkSamples * 2)
      try {
        record.startRecording()
        while (thread === me) {
          var filled = 0
          while (filled < chunkSamples && thread === me) {
            val n = record.read(shorts, filled, chunkSamples - filled)
            // A read error ends the stream; 0 sends what is filled so far.
            if (n < 0) throw IllegalStateException("AudioRecord.read: $n")
            if (n == 0) break
            filled += n
          }
          if (thread !== me) break
          if (filled == 0) continue
          for (i in 0 until filled) {
            val v = shorts[i].toInt()
            bytes[i * 2] = (v and 0xff).toByte()
            bytes[i * 2 + 1] = ((v shr 8) and 0xff).toByte()
          }
          if (!muted) onChunk?.invoke(Base64.encodeToString(bytes, 0, filled * 2, Base64.NO_WRAP))
        }
      } catch (_: Exception) {
      } finally {
        try { record.stop() } catch (_: Exception) {}
        record.release()
      }
    }.also { thread = it }.start()
  }

  // Ends the reading thread and waits for it to release the microphone.
  @Synchronized fun stop() {
    val t = thread ?: return
    thread = null
    try { t.join(1000) } catch (_: InterruptedException) {}
  }
}
