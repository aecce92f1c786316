// Stand-in for ML Kit's com.google.mlkit.nl.translate.TranslateRemoteModel: one downloaded
// translation model, named by its language code.
package com.google.mlkit.nl.translate

class TranslateRemoteModel(val language: String) {
  override fun equals(other: Any?) = other is TranslateRemoteModel && other.language == language
  override fun hashCode() = language.hashCode()
}
