/*
 * Turns a runtime permission request into a ResultReceiver message. onCreate asks for the
 * permissions named in the launching intent, and the result packs each grant into a Bundle keyed
 * by the permission name.
 */
package com.bytedance.ttgame.module.mediaupload

import android.app.Activity
import android.os.Bundle
import android.os.ResultReceiver

import com.bytedance.ttgame.module.mediaupload.MediaUploadService.Companion.KEY_PERMISSIONS
import com.bytedance.ttgame.module.mediaupload.MediaUploadService.Companion.KEY_REQUEST_CODE
import com.bytedance.ttgame.module.mediaupload.MediaUploadService.Companion.KEY_RESULT_RECEIVER
import com.bytedance.ttgame.module.mediaupload.MediaUploadService.Companion.REQUEST_CODE_PERMISSION

/**
 * Asks for KEY_PERMISSIONS, then sends KEY_RESULT_RECEIVER the KEY_REQUEST_CODE as resultCode with
 * each permission's grant result (0 granted), and finishes.
 */
class ProxyPermissionActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing permission extra asks for an empty array. A missing request code falls back to
        // REQUEST_CODE_PERMISSION, and the code that was used comes back as the result code.
        requestPermissions(intent.getStringArrayExtra(KEY_PERMISSIONS) ?: emptyArray(),
            intent.getIntExtra(KEY_REQUEST_CODE, REQUEST_CODE_PERMISSION))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val result = Bundle()
        // grantResults is read at the same index as permissions; on Android, 0 is
        // PERMISSION_GRANTED and -1 is PERMISSION_DENIED.
        permissions.forEachIndexed { i, permission -> result.putInt(permission, grantResults[i]) }
        @Suppress("DEPRECATION")
        intent.getParcelableExtra<ResultReceiver>(KEY_RESULT_RECEIVER)?.send(requestCode, result)
        finish()
    }
}
