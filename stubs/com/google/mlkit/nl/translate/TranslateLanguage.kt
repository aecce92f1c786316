// Stand-in for ML Kit's com.google.mlkit.nl.translate.TranslateLanguage: the BCP-47 codes ML Kit
// uses for the languages Offline handles.
package com.google.mlkit.nl.translate

object TranslateLanguage {
  const val ENGLISH = "en"
  const val JAPANESE = "ja"
  const val KOREAN = "ko"
  const val FRENCH = "fr"
  const val GERMAN = "de"
  const val SPANISH = "es"
  const val ITALIAN = "it"
  const val PORTUGUESE = "pt"
  const val RUSSIAN = "ru"
  const val VIETNAMESE = "vi"
  const val TURKISH = "tr"
  const val HINDI = "hi"
  const val CHINESE = "zh"
}
