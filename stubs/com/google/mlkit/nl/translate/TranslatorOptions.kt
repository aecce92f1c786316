// Stand-in for ML Kit's com.google.mlkit.nl.translate.TranslatorOptions: the source and target
// language of a Translator.
package com.google.mlkit.nl.translate

class TranslatorOptions private constructor(val source: String, val target: String) {
  class Builder {
    private var source = ""
    private var target = ""
    fun setSourceLanguage(lang: String) = apply { source = lang }
    fun setTargetLanguage(lang: String) = apply { target = lang }
    fun build() = TranslatorOptions(source, target)
  }
}
