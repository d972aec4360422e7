/*
 * Drives uploadGameImage through both paths that the params select. With an image_token, the
 * server issues upload params and reviews the stored file. With need_review false plus app, server
 * and role ids, it counts a per-role upload instead. Inputs are plain paths, file URIs or content
 * URIs. Each test builds its own host, often with a server set up for one limit or failure, and
 * checks the code of each answer.
 */
package com.bytedance.ttgame.module.mediaupload

import android.Manifest
import android.net.Uri
import com.bytedance.ttgame.module.mediaupload.api.UploadImageResult
import java.io.File
import mediaupload.server.ReplacementServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UploadTest : ModuleTest() {
    private val review = arrayOf("image_token" to "token-1")
    /**
     * The upper-case FALSE still selects the no-review path, as the CDN URL answer below shows.
     */
    private val noReview = arrayOf("need_review" to "FALSE", "app_id" to "1", "server_id" to "s1", "role_id" to "r1")

    @Test
    fun uploadWithReviewIsPassedForTheUploadedImage() {
        val image = png(400, 300)
        val host = host()
        val result = host.upload("file_path" to image.path, *review, "extra" to "e") as UploadImageResult
        assertEquals(true, result.passed)
        // imageToken is expected to be the uploaded path, not token-1, and the height comes from
        // the 400 by 300 PNG.
        assertEquals(image.path, result.imageToken)
        assertEquals(300, result.resultData!!.height)
        // After the review the server keeps token-1 as passed plus the uri. Asking upload params
        // for it again therefore fails with -2, which is expected as 3.
        assertEquals(100L, answers.progress.last())
        // The token is used up by its review.
        assertEquals(3, code(host.upload("file_path" to image.path, *review)))
    }

    @Test
    fun uploadWithoutReviewAnswersTheStoredUriAndItsCdnUrl() {
        val host = host()
        // A file URI string is accepted as well as a plain path.
        val result = host.upload("file_path" to Uri.fromFile(png(500, 200)).toString(), *noReview) as UploadImageResult
        val port = Uri.parse(host.server.url).port
        assertEquals("https://localhost:$port/cdn/${result.uuid}${ReplacementServer.TEMPLATE}", result.rnUiImageUrl)
        assertEquals(200, result.resultData!!.height)
    }

    @Test
    fun contentUriIsCopiedBeforeTheUpload() {
        val host = host()
        val uri = Uri.parse("content://media/external/images/media/7")
        val image = png(300, 300)
        // Robolectric's shadow resolver serves the PNG bytes for this content URI, so the upload
        // passes only if the module reads through the resolver.
        shadowOf(host.app.contentResolver).registerInputStreamSupplier(uri) { image.inputStream() }
        assertEquals(true, (host.upload("file_path" to uri.toString(), *noReview) as UploadImageResult).passed)
    }

    @Test
    fun paramsSignInAndPermissionFailures() {
        val host = host()
        val image = png(300, 300).path
        // Neither a token nor need_review with ids is given.
        assertEquals(7, code(host.upload("file_path" to image)))
        // dropLast(1) removes role_id.
        assertEquals(7, code(host.upload("file_path" to image, *noReview.dropLast(1).toTypedArray())))
        // hashMapOf keeps the last value of a repeated key, so app_id becomes "one", which is not
        // a number.
        assertEquals(7, code(host.upload("file_path" to image, *noReview, "app_id" to "one")))
        host.denied = setOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        assertEquals(13, code(host.upload("file_path" to image, *review)))
        // A host whose user id is empty is expected to answer 8.
        assertEquals(8, code(host(userId = "").upload("file_path" to image, *review)))
    }

    @Test
    fun localChecksOfTheImage() {
        // The 1000-byte maxSize reaches the module through the server's upload params.
        val host = host(server(maxSize = 1000))
        val text = tmp.newFile().apply { writeText("no image here, just some text") }
        // A missing file gives 9, a text file gives 10, and a 500 by 200 image, 2.5 to 1, outside
        // the default ratio gives 11.
        assertEquals(9, code(host.upload("file_path" to "/no/such/image.png", *review)))
        assertEquals(10, code(host.upload("file_path" to text.path, *review)))
        assertEquals(11, code(host.upload("file_path" to png(500, 200).path, *review)))
        // The 2000 appended zero bytes push the square PNG over 1000 bytes, so size, not ratio,
        // answers 2.
        assertEquals(2, code(host.upload("file_path" to png(300, 300).apply { appendBytes(ByteArray(2000)) }.path, *review)))
    }

    @Test
    fun ratioFromTheUploadParamsReplacesTheDefault() {
        // With 3:1 sent by the server, the same 500 by 200 image passes.
        val result = host(server(ratio = "3:1")).upload("file_path" to png(500, 200).path, *review)
        assertEquals(true, (result as UploadImageResult).passed)
        // A ratio that is not two numbers falls back to the default, which this image exceeds.
        assertEquals(11, code(host(server(ratio = "3:")).upload("file_path" to png(500, 200).path, *review)))
    }

    @Test
    fun serverAndStoreFailures() {
        val quotaHost = host(server(quota = 0))
        // With quota 0 the first count of 0 already meets it, so the server fails with -11004,
        // expected as 16.
        assertEquals(16, code(quotaHost.upload("file_path" to png(300, 300).path, *noReview)))
        // The later app_id "0" replaces "1" and is a number, so it reaches the server. The server
        // rejects ids not above zero with -1, expected as 15.
        assertEquals(15, code(quotaHost.upload("file_path" to png(300, 300).path, *noReview, "app_id" to "0")))
        // A file named images keeps the server from making its image folder. Writing the upload
        // then throws and the store answers HTTP 500, which is expected as 4.
        val dir = tmp.newFolder().apply { File(this, "images").writeText("a file where the store keeps its folder") }
        assertEquals(4, code(host(ReplacementServer(dir)).upload("file_path" to png(300, 300).path, *review)))
        // With the server stopped, both paths answer 1.
        val downHost = host().apply { server.stop() }
        assertEquals(1, code(downHost.upload("file_path" to png(300, 300).path, *review)))
        assertEquals(1, code(downHost.upload("file_path" to png(300, 300).path, *noReview)))
    }
}
