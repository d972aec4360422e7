/*
 * Drives accessLocalImage and oneKeyUploadGameImage through the example Host, whose playSystem
 * answers the permission, album, camera and crop screens. Each test first sets how the person
 * behaves on the host (image, cropped, denied), then awaits the single final answer from answers.
 */
package com.bytedance.ttgame.module.mediaupload

import android.Manifest
import com.bytedance.ttgame.module.mediaupload.MediaUploadService.Companion.MEDIA_TYPE_CAMERA
import com.bytedance.ttgame.module.mediaupload.MediaUploadService.Companion.MEDIA_TYPE_PHOTO_ALBUM
import com.bytedance.ttgame.module.mediaupload.api.AccessImageResult
import com.bytedance.ttgame.module.mediaupload.api.ErrorResponse
import com.bytedance.ttgame.module.mediaupload.api.UploadImageResult
import example.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class AccessTest : ModuleTest() {
    /**
     * Turns the pairs into a HashMap, then blocks until the module's final answer, which is a
     * result or an ErrorResponse.
     */
    private fun Host.access(source: Int, crop: Boolean = false, vararg params: Pair<String, String>): Any {
        service.accessLocalImage(activity, source, crop, hashMapOf(*params), answers)
        return await(answers)
    }

    @Test
    fun albumAnswersThePickedImage() {
        val host = host().apply { image = png(400, 300) }
        val result = host.access(MEDIA_TYPE_PHOTO_ALBUM) as AccessImageResult
        // The expected path is the image's own, because the album step returns a file: URI, which
        // UriPathResolver maps straight to its path.
        assertEquals(host.image!!.path, result.filePath)
        assertEquals(400, result.width)
    }

    @Test
    fun oneKeyUploadsTheCameraImage() {
        val host = host().apply { image = png(300, 300) }
        host.service.oneKeyUploadGameImage(host.activity, MEDIA_TYPE_CAMERA, false,
            hashMapOf("need_review" to "false", "app_id" to "1", "server_id" to "s1", "role_id" to "r1"), answers)
        val result = host.await(answers) as UploadImageResult
        // The camera writes its output entry from the image's bytes, and the cache copy measured
        // for resultData has the same length.
        assertEquals(host.image!!.length(), result.resultData!!.size)
        assertNotEquals("", result.uuid)
    }

    @Test
    fun cropAnswersTheCroppedImage() {
        val host = host().apply { image = png(500, 200); cropped = png(400, 300) }
        // The camera returns the 500 by 200 file and the crop returns the 400 by 300 one, so a
        // height of 300 shows the cropped file was measured.
        val result = host.access(MEDIA_TYPE_CAMERA, true, "aspect_x" to "4", "aspect_y" to "3") as AccessImageResult
        assertEquals(300, result.height)
    }

    @Test
    fun deniedPermissionsCancelAndBadParams() {
        val host = host().apply { image = png(300, 300); denied = setOf(Manifest.permission.READ_EXTERNAL_STORAGE) }
        // Source 3 is neither the album nor the camera; the test expects code 7 for it.
        assertEquals(7, code(host.access(3)))
        assertEquals(13, code(host.access(MEDIA_TYPE_PHOTO_ALBUM)))
        host.denied = setOf(Manifest.permission.CAMERA)
        assertEquals(ErrorResponse(13, host.app.getString(R.string.gsdk_mediaupload_camera_permission_deny_error)),
            host.access(MEDIA_TYPE_CAMERA))
        host.image = null
        // With image null the person cancels the album, and storage is no longer denied; the
        // one-key upload is expected to answer code 14.
        host.service.oneKeyUploadGameImage(host.activity, MEDIA_TYPE_PHOTO_ALBUM, false, hashMapOf("image_token" to "t"), answers)
        assertEquals(14, code(host.await(answers)))
    }

    @Test
    fun badAspectGivesSeven() {
        val host = host().apply { image = png(300, 300) }
        // "wide" is not a number, and the test expects code 7, as for an unknown source.
        assertEquals(7, code(host.access(MEDIA_TYPE_PHOTO_ALBUM, true, "aspect_x" to "wide")))
    }
}
