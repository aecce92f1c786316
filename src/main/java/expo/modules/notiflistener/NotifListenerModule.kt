package expo.modules.notiflistener

import android.content.Context
import android.content.Intent
import android.media.AudioFocusRequest
import android.net.Uri
import android.os.Build
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import java.io.File
import java.io.FileOutputStream

class NotifListenerModule : Module() {

  private var captureOverlay = false

  private var capturePromise: Promise? = null

  private var duckReq: AudioFocusRequest? = null

  private var pendingShare: Map<String, String>? = null

  private var captureTitle = ""

  private val ctx: Context get() = appContext.reactContext ?: throw IllegalStateException("no context")

  /**
   * Returns true only after storing a text or image share in pendingShare, replacing any earlier
   * one.
   */
  private fun grabShare(i: Intent?): Boolean {
    if (i != null && i.action == Intent.ACTION_SEND &&
        i.type == "text/plain") {
      val text = i.getStringExtra(Intent.EXTRA_TEXT) ?: return false
      pendingShare = mapOf(
        "uri" to "",
        "type" to "text/plain",
        "text" to text,
      )
      // Renaming the action makes any later call return false for this intent, so the same share
      // is never stored twice.
      i.action = "valrito.share.done"
      return true
    }
    if (i == null || i.action != Intent.ACTION_SEND) return false
    if (i.type?.startsWith("image/") != true) return false
    val uri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      i.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
    } else {
      @Suppress("DEPRECATION") i.getParcelableExtra(Intent.EXTRA_STREAM)
    } ?: return false
    // Copy the shared image into the cache dir so it stays readable after the share intent is gone
    return try {
      // The millisecond timestamp keeps successive shares from reusing one file.
      val dst = File(ctx.cacheDir, "share-${System.currentTimeMillis()}.img")
      ctx.contentResolver.openInputStream(uri)?.use { ins ->
        FileOutputStream(dst).use { outs -> ins.copyTo(outs) }
      }
      pendingShare = mapOf("uri" to Uri.fromFile(dst).toString(), "type" to (i.type ?: "image/jpeg"))
      i.action = "valrito.share.done"
      true
    } catch (e: Throwable) {
      false
    }
  }

}
