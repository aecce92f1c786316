// Stand-in for ML Kit's com.google.mlkit.common.model.DownloadConditions (ML Kit is not on Maven
// Central): the stand-in downloads under any conditions, so the built object carries none.
package com.google.mlkit.common.model

class DownloadConditions private constructor() {
  class Builder {
    fun build() = DownloadConditions()
  }
}
