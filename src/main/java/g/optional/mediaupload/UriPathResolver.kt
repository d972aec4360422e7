/*
 * Maps a URI to a path the module can open with File. file: URIs map directly, and content: URIs
 * are copied into the app's cache folder.
 */
package g.optional.mediaupload

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import java.io.File

object UriPathResolver {
    /**
     * A file: URI gives its path. A content: URI is copied into the cache folder, whose copy's path
     * is returned. Anything else, or a content that can't be read, gives null.
     */
    fun resolvePath(context: Context, uri: Uri): String? = when (uri.scheme) {
        ContentResolver.SCHEME_FILE -> uri.path
        ContentResolver.SCHEME_CONTENT -> try {
            val file = File(context.cacheDir, "mediaupload_" + (uri.lastPathSegment ?: "image").substringAfterLast('/'))
            // A null stream fails the !! and, like any read error, is caught and returns null.
            context.contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
            file.path
        } catch (e: Exception) {
            null
        }
        else -> null
    }
}
