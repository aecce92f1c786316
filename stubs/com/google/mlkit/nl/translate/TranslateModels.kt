// Part of the ML Kit translation stand-in (no ML Kit class): the record of which language models
// Translator.downloadModelIfNeeded has downloaded in this process.
package com.google.mlkit.nl.translate

object TranslateModels {
  private val got = mutableSetOf<String>()

  @Synchronized fun add(vararg langs: String) { got.addAll(langs) }
  @Synchronized fun downloaded(): Set<String> = got.toSet()
}
