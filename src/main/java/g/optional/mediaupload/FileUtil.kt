package g.optional.mediaupload

import android.graphics.BitmapFactory
import java.io.File

object FileUtil {
    fun fileExists(path: String): Boolean = path.isNotEmpty() && File(path).isFile

    /** The format read from the file's first bytes, or "" when it is no image format. */
    fun getImageFileExt(path: String): String {
        val head = ByteArray(12)
        val n = try { File(path).inputStream().use { it.read(head) } } catch (e: Exception) { -1 }
        if (n < 12) return ""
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

    /** The long side over the short side; 0 when the size can't be read. */
    fun getImageRatio(path: String): Double {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, options)
        val long = maxOf(options.outWidth, options.outHeight)
        val short = minOf(options.outWidth, options.outHeight)
        return if (short > 0) long.toDouble() / short else 0.0
    }

    fun getFileSize(file: File): Long = file.length()
}
