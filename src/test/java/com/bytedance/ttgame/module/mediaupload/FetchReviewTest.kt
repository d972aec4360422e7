/*
 * Checks reading stored images back and fast reviews against a fresh ReplacementServer. Images are
 * first stored through the shared upload helper. Then the module's fetch, batch fetch and
 * fast-review calls, and the page bridge, answer into the same Answers object that host.await
 * reads. Each helper starts one call and waits for its answer, so the steps run in sequence. The
 * last test walks the error codes and ends with a stopped server.
 */
package com.bytedance.ttgame.module.mediaupload

import com.bytedance.ttgame.module.mediaupload.api.DownLoadImageResult
import com.bytedance.ttgame.module.mediaupload.api.ReviewImageResult
import com.bytedance.ttgame.module.mediaupload.api.UploadImageResult
import example.Host
import org.junit.Assert.assertEquals
import org.junit.Test

class FetchReviewTest : ModuleTest() {
    private val service get() = host.service as MediaUploadService
    /**
     * Lazy, because host() asks the TemporaryFolder rule for a folder, and JUnit only creates that
     * folder after the test instance is built, so a plain initializer would run too early.
     */
    private val host: Host by lazy { host() }

    /**
     * Stores without review, so the server counts one upload for app 1, server s1, role r1. That
     * is far below the quota of 10 from ModuleTest.server, and the result carries the stored uuid.
     */
    private fun stored() = host.upload("file_path" to png(300, 300).path, "need_review" to "false",
        "app_id" to "1", "server_id" to "s1", "role_id" to "r1") as UploadImageResult

    private fun fetch(uuid: String): Any {
        service.fetchGameImage(host.activity, uuid, null, answers)
        return host.await(answers)
    }

    private fun review(vararg params: Pair<String, String>): Any {
        service.fastRequestReview(host.activity, hashMapOf(*params), answers)
        return host.await(answers)
    }

    @Test
    fun fetchAnswersTheUrlOfAnUploadedImage() {
        val image = stored()
        // The server answers a held uuid with the same CDN URL it built at upload, so the fetch
        // equals the upload's rnUiImageUrl.
        assertEquals(DownLoadImageResult(image.rnUiImageUrl), fetch(image.uuid!!))
    }

    @Test
    fun fetchImagesAnswersEachKnownUuid() {
        val uuids = listOf(stored().uuid!!, stored().uuid!!)
        // The server drops uuids that have no stored file, so the unknown one is only missing from
        // the answer map and does not fail the call.
        service.fetchGameImages(host.activity, (uuids + "gsdk-unknown").toTypedArray(), "x", answers)
        assertEquals(uuids.toSet(), (host.await(answers) as Map<*, *>).keys)
    }

    @Test
    fun fastReviewAnswersTheReviewOfTheToken() {
        // The server reviews this upload and marks token-9 passed once the file is stored, and the
        // fast review reads that mark.
        host.upload("file_path" to png(300, 300).path, "image_token" to "token-9")
        assertEquals(ReviewImageResult(true), review("image_token" to "token-9"))
    }

    @Test
    fun bridgeAnswersThePage() {
        val uuid = stored().uuid!!
        // The page passes its uuid as one string, and the RN bridge finds fetchGameImages by its
        // name and its three parameters.
        host.rn.call(host.activity, "fetchGameImages", mapOf("uuids" to uuid), answers)
        assertEquals(setOf(uuid), (host.await(answers) as Map<*, *>).keys)
    }

    @Test
    fun failures() {
        assertEquals(7, code(fetch(" ")))
        service.fetchGameImages(host.activity, emptyArray(), null, answers)
        assertEquals(7, code(host.await(answers)))
        assertEquals(7, code(review("extra" to "no token")))
        // The server fails an unheld uuid with -4 and an unknown token with -3, which the test
        // expects as 6 and 5.
        assertEquals(6, code(fetch("gsdk-unknown")))
        assertEquals(5, code(review("image_token" to "never-issued")))
        // Once stopped, the same unknown uuid gives 1 instead of 6, since no answer arrives at
        // all.
        host.server.stop()
        assertEquals(1, code(fetch("gsdk-unknown")))
    }
}
