/*
 * Writes module events, errors and status values as Timber log lines under the module's TAG, and
 * builds the AccessImageResult a caller receives for a local image. The reporters only log;
 * buildAccessImageResult resolves URIs to a readable file before measuring it.
 */
package g.optional.mediaupload

import android.content.Context
import android.net.Uri
import com.bytedance.ttgame.module.mediaupload.MediaUploadService.Companion.TAG
import com.bytedance.ttgame.module.mediaupload.api.AccessImageResult
import java.io.File
import org.json.JSONObject
import timber.log.Timber

object MediaUploadTracker {
    fun report(event: String, params: JSONObject) {
        Timber.tag(TAG).i("event %s %s", event, params)
    }

    fun report(event: String, success: Boolean, code: Int, message: String) {
        report(event, JSONObject().put("success", success).put("code", code).put("message", message))
    }

    /** What the caller gets for a local image, a path or a file: or content: URI; null only without one. */
    fun buildAccessImageResult(context: Context, path: String?): AccessImageResult? {
        path ?: return null
        val uri = Uri.parse(path)
        // A plain path like /sdcard/a.png has no scheme and is used directly. A content: URI is
        // copied into the cache first. A URI that can't be resolved becomes "", which yields a 0
        // size and 0 length.
        val file = if (uri.scheme.isNullOrEmpty()) path else UriPathResolver.resolvePath(context, uri).orEmpty()
        val (width, height) = FileUtil.getImageSize(file)
        // filePath keeps the caller's original string, while the size and length come from the
        // resolved file.
        return AccessImageResult(path, width, height, File(file).length())
    }
}

object ErrorReporter {
    fun report(code: Int, message: String?) {
        Timber.tag(TAG).e("error %d: %s", code, message)
    }
}

object StatusReporter {
    fun report(name: String, status: Int) {
        Timber.tag(TAG).i("status %s = %d", name, status)
    }
}
