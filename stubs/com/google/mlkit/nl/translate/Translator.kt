// Stand-in for ML Kit's com.google.mlkit.nl.translate.Translator: "downloading" records the two
// language models in TranslateModels; translation needs both and marks its output as the
// stand-in's ("[en→zh] text"). Results come through real gms Tasks, whose listeners run on the
// main looper.
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.DownloadConditions
import java.io.Closeable

class Translator internal constructor(private val options: TranslatorOptions) : Closeable {
  @Volatile private var closed = false

  fun downloadModelIfNeeded(conditions: DownloadConditions): Task<Void> {
    if (closed) return Tasks.forException(IllegalStateException("Translator has been closed"))
    TranslateModels.add(options.source, options.target)
    return Tasks.forResult(null)
  }

  fun translate(text: String): Task<String> {
    val got = TranslateModels.downloaded()
    if (closed) return Tasks.forException(IllegalStateException("Translator has been closed"))
    if (options.source !in got || options.target !in got)
      return Tasks.forException(IllegalStateException("translation model ${options.source}→${options.target} is not downloaded"))
    return Tasks.forResult("[${options.source}→${options.target}] $text")
  }

  override fun close() { closed = true }
}
