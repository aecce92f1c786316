/*
 * Handles recognizer callbacks for KeyboardService dictation and drops any whose id differs from
 * service.recSeq, so a replaced recognizer cannot change state. Partial results refresh listenText
 * and the strip. Final results or errors commit pending text, then finish if stopping, otherwise
 * clean up and start another segment. Errors split into network retries that switch to offline,
 * aborts for permissions or language, and a rebuilt recognizer for anything else. lastVoiceAt
 * moves on speech start, loud audio and new partial text.
 */
package expo.modules.notiflistener

import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer

class RecognizerListener(private val id: Int, private val service: KeyboardService) : RecognitionListener {
  override fun onReadyForSpeech(p: Bundle?) { if (id == service.recSeq) service.segReady = true }
  override fun onBeginningOfSpeech() { if (id == service.recSeq) service.lastVoiceAt = System.currentTimeMillis() }
  override fun onRmsChanged(rms: Float) {
    if (id != service.recSeq) return
    // 只有够响才算在说(rms>6 过滤环境底噪)
    if (rms > 6f) service.lastVoiceAt = System.currentTimeMillis()
    // Maps rms 0..10 to alpha 0.35..1.0; rms 5 gives 0.675.
    service.levelDot?.alpha = 0.35f + 0.65f * (rms.coerceIn(0f, 10f) / 10f)
  }
  override fun onPartialResults(b: Bundle?) {
    if (id != service.recSeq || !service.dictOn) return
    val t = b?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
    if (!t.isNullOrBlank() && t != service.listenText) { service.listenText = t; service.lastVoiceAt = System.currentTimeMillis(); service.drawStrip() }
  }
  override fun onResults(b: Bundle?) {
    if (id != service.recSeq || !service.dictOn) return
    // Falls back to the last partial text when no result is non-blank.
    val t = b?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull { it.isNotBlank() } ?: service.listenText
    service.listenText = ""
    // Only a committed non-blank result resets the shared failure count.
    if (t.isNotBlank()) { service.commitSeg(t); service.fails = 0 }
    if (service.dictStopping) { service.finishDict(); return }
    service.cleanNow()
    service.drawStrip()
    service.restartSeg()
  }
  override fun onError(error: Int) {
    if (id != service.recSeq || !service.dictOn) return // 只处理当前识别器的回调
    // Commits the partial text so it survives the error.
    if (service.listenText.isNotBlank()) { service.commitSeg(service.listenText); service.listenText = "" }
    if (service.dictStopping) { service.finishDict(); return }
    service.cleanNow()
    when (error) {
      SpeechRecognizer.ERROR_NETWORK_TIMEOUT, SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_SERVER -> {
        // Counts before checking, so the fifth failure without a successful result aborts.
        if (++service.fails > 4) { service.abortDict("網路不穩,語音辨識連不上,請再試一次"); return }
        if (!service.preferOffline) service.preferOffline = true // 后续段走离线
        service.restartSeg(500)
      }
      SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> { service.abortDict(""); return } // 权限没了
      SpeechRecognizer.ERROR_SPEECH_TIMEOUT, SpeechRecognizer.ERROR_NO_MATCH -> service.restartSeg()
      SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED, SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE -> {
        service.abortDict("手機的語音辨識不支援" + service.voiceLangName() + ",請到系統設定的語音輸入下載這個語言"); return
      }
      else -> { // 其他错误: 重建识别器再试
        // Shares fails with network errors, so mixed failures add up toward this limit.
        if (++service.fails > 5) { service.abortDict("語音辨識一直出錯,請稍後再點一次「說話」"); return }
        service.newRecognizer(); service.restartSeg(400)
      }
    }
    // Reached only on retry paths; every abort returns earlier.
    service.drawStrip()
  }
  override fun onBufferReceived(b: ByteArray?) {}; override fun onEvent(t: Int, b: Bundle?) {}; override fun onEndOfSpeech() {}
}
