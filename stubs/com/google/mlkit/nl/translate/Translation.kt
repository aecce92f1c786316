// Stand-in for ML Kit's com.google.mlkit.nl.translate.Translation: hands out Translators.
package com.google.mlkit.nl.translate

object Translation {
  @JvmStatic fun getClient(options: TranslatorOptions) = Translator(options)
}
