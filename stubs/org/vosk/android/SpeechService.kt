// Stand-in for vosk-android's org.vosk.android.SpeechService (vosk-android is not served): reads
// mono 16-bit PCM at the given rate from the microphone on a thread, feeds the real
// org.vosk.Recognizer and calls the listener on the main looper.
package org.vosk.android

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import java.io.IOException
import org.vosk.Recognizer

class SpeechService(private val recognizer: Recognizer, sampleRate: Float) {
  private val main = Handler(Looper.getMainLooper())
  // 0.2 s of samples per read
  private val bufferSize = Math.round(sampleRate * 0.2f)
  private val recorder = AudioRecord(
    MediaRecorder.AudioSource.VOICE_RECOGNITION, sampleRate.toInt(),
    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2
  )
  @Volatile private var thread: Thread? = null

  init {
    if (recorder.state == AudioRecord.STATE_UNINITIALIZED) {
      recorder.release()
      throw IOException("Failed to initialize recorder. Microphone might be already in use.")
    }
  }

  /** Starts listening; false when it is already listening. */
  fun startListening(listener: RecognitionListener): Boolean {
    if (thread != null) return false
    Thread { listen(listener) }.also { thread = it }.start()
    return true
  }

  private fun listen(listener: RecognitionListener) {
    val me = Thread.currentThread()
    try {
      recorder.startRecording()
      if (recorder.recordingState == AudioRecord.RECORDSTATE_STOPPED) {
        val e = IOException("Failed to start recording. Microphone might be already in use.")
        main.post { listener.onError(e) }
        return
      }
      val buf = ShortArray(bufferSize)
      while (thread === me) {
        val n = recorder.read(buf, 0, buf.size)
        if (n < 0) throw IOException("error reading audio buffer: $n")
        if (thread !== me) break
        if (recognizer.acceptWaveForm(buf, n)) {
          val r = recognizer.result
          main.post { listener.onResult(r) }
        } else {
          val p = recognizer.partialResult
          main.post { listener.onPartialResult(p) }
        }
      }
      val f = recognizer.finalResult
      main.post { listener.onFinalResult(f) }
    } catch (e: Exception) {
      main.post { listener.onError(e) }
    } finally {
      try { recorder.stop() } catch (_: Exception) {}
    }
  }

  /** Stops listening; the thread ends after its current read and reports the final result. */
  fun stop(): Boolean {
    val t = thread ?: return false
    thread = null
    try { t.join(1000) } catch (_: InterruptedException) {}
    return true
  }

  /** Stops listening and releases the microphone. */
  fun shutdown() {
    stop()
    recorder.release()
  }
}
