/*
 * Reads facts about a local image without decoding its pixels: the format from its first twelve
 * bytes, the pixel size from a bounds-only decode, a ratio derived from that size, and the byte
 * length.
 */
package g.optional.mediaupload

import android.graphics.BitmapFactory
import java.io.File

object FileUtil {
    /**
     * An empty path is false without touching the disk; directories are false as well.
     */
    fun fileExists(path: String): Boolean = path.isNotEmpty() && File(path).isFile

    /** The format read from the file's first bytes, or "" when it is no image format. */
    fun getImageFileExt(path: String): String {
        val head = ByteArray(12)
        val n = try { File(path).inputStream().use { it.read(head) } } catch (e: Exception) { -1 }
        // Unreadable files (n is -1) and files shorter than 12 bytes give "", even when a shorter
        // header would match.
        if (n < 12) return ""
        // Compares each character of text with the byte at offset plus its index; for example,
        // at(8, "WEBP") checks bytes 8 to 11.
        fun at(offset: Int, text: String) = text.indices.all { head[offset + it].toInt().toChar() == text[it] }
        return when {
            head[0] == 0xFF.toByte() && head[1] == 0xD8.toByte() && head[2] == 0xFF.toByte() -> "jpg"
            head[0] == 0x89.toByte() && at(1, "PNG") -> "png"
            at(0, "GIF8") -> "gif"
            at(0, "RIFF") && at(8, "WEBP") -> "webp"
            at(0, "BM") -> "bmp"
            else -> ""
        }
    }

    /** Width and height in pixels, read from the file's header; 0 where they can't be read. */
    fun getImageSize(path: String): Pair<Int, Int> {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, options)
        // A failed decode leaves outWidth and outHeight at -1, so the sizes are clamped to 0.
        return maxOf(options.outWidth, 0) to maxOf(options.outHeight, 0)
    }

    /** The long side over the short side; 0 when the size can't be read. */
    fun getImageRatio(path: String): Double {
        val (width, height) = getImageSize(path)
        val short = minOf(width, height)
        // A 400 by 300 image gives 1.333, and 200 by 500 gives 2.5. A zero side returns 0.0
        // instead of dividing by zero.
        return if (short > 0) maxOf(width, height).toDouble() / short else 0.0
    }

    fun getFileSize(file: File): Long = file.length()
}
