/*
 * Runs one image pick. onCreate opens the album or the camera, and onActivityResult either chains
 * into a crop screen or resolves the image to a file path. The camera and crop steps write into a
 * fresh media-store entry remembered in output, while the album step returns its URI in the result
 * data. Every result, except the one that launches the crop, ends by sending to the caller's
 * ResultReceiver (when one was passed) and finishing.
 */
package com.bytedance.ttgame.module.mediaupload

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.ResultReceiver
import android.provider.MediaStore

import com.bytedance.ttgame.module.mediaupload.MediaUploadService.Companion.KEY_ASPECT_X
import com.bytedance.ttgame.module.mediaupload.MediaUploadService.Companion.KEY_ASPECT_Y
import com.bytedance.ttgame.module.mediaupload.MediaUploadService.Companion.KEY_FILE_PATH
import com.bytedance.ttgame.module.mediaupload.MediaUploadService.Companion.KEY_NEED_CROP
import com.bytedance.ttgame.module.mediaupload.MediaUploadService.Companion.KEY_RESULT_RECEIVER
import com.bytedance.ttgame.module.mediaupload.MediaUploadService.Companion.KEY_SOURCE_TYPE
import com.bytedance.ttgame.module.mediaupload.MediaUploadService.Companion.MEDIA_TYPE_CAMERA
import com.bytedance.ttgame.module.mediaupload.MediaUploadService.Companion.REQUEST_CODE_CAMERA
import com.bytedance.ttgame.module.mediaupload.MediaUploadService.Companion.REQUEST_CODE_CROP
import com.bytedance.ttgame.module.mediaupload.MediaUploadService.Companion.REQUEST_CODE_SELECT

import g.optional.mediaupload.UriPathResolver

/**
 * Opens the album (source 1) or the camera (source 2); with KEY_NEED_CROP it then crops at
 * KEY_ASPECT_X:KEY_ASPECT_Y. It sends KEY_RESULT_RECEIVER the last step's request code with the
 * image's path under KEY_FILE_PATH, or no path when the user cancelled, and finishes.
 */
class MediaAccessActivity : Activity() {
    /**
     * Holds the entry newOutput created most recently. The crop step replaces the camera's entry,
     * so after a crop the cropped image is read from here.
     */
    private var output: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing source type reads as 0, so anything other than MEDIA_TYPE_CAMERA opens the
        // album.
        if (intent.getIntExtra(KEY_SOURCE_TYPE, 0) == MEDIA_TYPE_CAMERA) {
            startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, newOutput("camera")), REQUEST_CODE_CAMERA)
        } else {
            startActivityForResult(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                .setType("image/*"), REQUEST_CODE_SELECT)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        var path: String? = null
        if (resultCode == RESULT_OK) {
            // Camera and crop results ignore data and are read from output. For example, after a
            // camera shot the uri is the entry inserted in onCreate.
            val uri = if (requestCode == REQUEST_CODE_SELECT) data?.data else output
            // A crop is chained at most once, because the returning crop result carries
            // REQUEST_CODE_CROP. A null uri skips cropping and reports no path. The aspect ratio
            // defaults to 1:1.
            if (uri != null && requestCode != REQUEST_CODE_CROP && intent.getBooleanExtra(KEY_NEED_CROP, false)) {
                startActivityForResult(Intent("com.android.camera.action.CROP").setDataAndType(uri, "image/*")
                    .putExtra("crop", "true").putExtra("scale", true).putExtra("return-data", false)
                    .putExtra("aspectX", intent.getIntExtra(KEY_ASPECT_X, 1))
                    .putExtra("aspectY", intent.getIntExtra(KEY_ASPECT_Y, 1))
                    .putExtra(MediaStore.EXTRA_OUTPUT, newOutput("crop"))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), REQUEST_CODE_CROP)
                // Nothing is sent yet; the activity stays open until the crop screen answers.
                return
            }
            path = uri?.let { UriPathResolver.resolvePath(this, it) }
        }
        // The request code tells the receiver which step ended the flow. A cancel, or a URI that
        // can't be resolved, sends a Bundle without KEY_FILE_PATH.
        @Suppress("DEPRECATION")
        intent.getParcelableExtra<ResultReceiver>(KEY_RESULT_RECEIVER)
            ?.send(requestCode, Bundle().apply { path?.let { putString(KEY_FILE_PATH, it) } })
        finish()
    }

    /** A new media entry for the camera or the crop screen to write. */
    private fun newOutput(step: String): Uri? = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        ContentValues().apply { put(MediaStore.Images.Media.DISPLAY_NAME, "mediaupload_${step}_${System.currentTimeMillis()}.jpg") })
        .also { output = it }
}
