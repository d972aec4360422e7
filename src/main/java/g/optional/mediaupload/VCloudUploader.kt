/*
 * Streams a local file to uploadUrl as a raw POST body with OkHttp, reports percent progress while
 * the body is written, and parses the JSON reply into VCloudImageInfo. The call is enqueued, so
 * every listener method runs on OkHttp's background threads rather than the caller's.
 */
package g.optional.mediaupload

import com.google.gson.Gson
import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.BufferedSink

interface VCloudUploadListener {
    fun onUploadSuccess(imageInfo: VCloudImageInfo)
    fun onUploadFail(errCode: Int, errMsg: String?)
    fun onUploading(progress: Long)
}

/** Sends a file to the cloud store at the upload params' uploadUrl; the store answers with its uri. */
object VCloudUploader {
    /**
     * One client is shared by all uploads, so they share its connection pool.
     */
    private val client = OkHttpClient()
    private val gson = Gson()

    fun upload(params: UploadParams, path: String, listener: VCloudUploadListener) {
        val file = File(path)
        // The length is read once and serves as both the Content-Length and the progress
        // denominator.
        val length = file.length()
        val body = object : RequestBody() {
            override fun contentType() = MediaType.parse("application/octet-stream")
            override fun contentLength() = length
            override fun writeTo(sink: BufferedSink) {
                val buffer = ByteArray(64 * 1024)
                var sent = 0L
                file.inputStream().use { input ->
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        sink.write(buffer, 0, n)
                        sent += n
                        // A 153600-byte file in 64 KB chunks reports 42, 85 and then 100. maxOf
                        // avoids a zero divisor, though an empty file reads -1 at once and reports
                        // nothing.
                        listener.onUploading(sent * 100 / maxOf(length, 1))
                    }
                }
            }
        }
        client.newCall(Request.Builder().url(params.uploadUrl).post(body).build()).enqueue(object : Callback {
            // Transport failures report code -1 with the exception's message.
            override fun onFailure(call: Call, e: IOException) = listener.onUploadFail(-1, e.message)

            override fun onResponse(call: Call, response: Response) {
                val text = response.body()?.string()
                // A non-2xx status, or a reply without a uri, fails with the HTTP status code and
                // the raw body text, so even a 200 without a uri is a failure.
                val info = if (response.isSuccessful) gson.fromJson(text, VCloudImageInfo::class.java) else null
                if (info?.uri.isNullOrEmpty()) listener.onUploadFail(response.code(), text)
                else listener.onUploadSuccess(info)
            }
        })
    }
}
