// Stand-in for vosk-android's org.vosk.android.RecognitionListener (vosk-android is not served):
// what SpeechService reports, as the recognizer's JSON strings.
package org.vosk.android

interface RecognitionListener {
  fun onPartialResult(hypothesis: String?)
  fun onResult(hypothesis: String?)
  fun onFinalResult(hypothesis: String?)
  fun onError(exception: Exception?)
  fun onTimeout()
}
