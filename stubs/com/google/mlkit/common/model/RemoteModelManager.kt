// Stand-in for ML Kit's com.google.mlkit.common.model.RemoteModelManager: lists the translation
// models that the ML Kit stand-in's Translator has downloaded, through a real gms Task.
package com.google.mlkit.common.model

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.nl.translate.TranslateRemoteModel
import com.google.mlkit.nl.translate.TranslateModels

class RemoteModelManager private constructor() {
  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getDownloadedModels(type: Class<T>): Task<Set<T>> =
    Tasks.forResult(TranslateModels.downloaded().map { TranslateRemoteModel(it) }.filter { type.isInstance(it) }.toSet() as Set<T>)

  companion object {
    private val manager = RemoteModelManager()
    @JvmStatic fun getInstance() = manager
  }
}
