/*
 * Ends the review path of an upload that checkThenUploadVCloud started through requestReview. The
 * review reply becomes the final UploadImgCallback result, with the caller's extra, and each
 * outcome is also tracked as the security check stage.
 */
package com.bytedance.ttgame.module.mediaupload

import android.app.Activity

import com.bytedance.ttgame.module.mediaupload.api.ErrorResponse
import com.bytedance.ttgame.module.mediaupload.api.Response
import com.bytedance.ttgame.module.mediaupload.api.UploadImageResult
import com.bytedance.ttgame.module.mediaupload.api.UploadImgCallback

import g.optional.mediaupload.MediaUploadTracker
import g.optional.mediaupload.ReviewResult
import g.optional.mediaupload.StatusReporter
import g.wrapper.baselib.ttnet.cw
import g.wrapper.baselib.ttnet.cz
import g.wrapper.baselib.ttnet.dt

class UploadSecurityCheckCallback(private val params: Map<String, String>,
                                  private val callback: UploadImgCallback, private val context: Activity) : cz<Response<ReviewResult>> {
    override fun a(call: cw<Response<ReviewResult>>?, ssResponse: dt<Response<ReviewResult>>?) {
        if (ssResponse == null || !ssResponse.e() || ssResponse.f().code != MediaUploadService.CODE_SUCCESS) {
            val error = context.resources.getString(R.string.gsdk_mediaupload_review_error)
            // Unlike the other handlers, the error code given to the callback and the tracker is
            // the body code from f() when there is one, falling back to 5.
            callback.onUploadFailed(ErrorResponse(ssResponse?.f()?.code ?: 5, error), params[MediaUploadService.KEY_EXTRA])
            MediaUploadTracker.report(MediaUploadService.UPLOAD_PIC_SECURITY_CHECK, false,
                ssResponse?.f()?.code ?: 5, ssResponse?.f()?.message ?: error)
        } else {
            val passed = ssResponse.f().data?.passed
            // A verdict other than true, including null, still goes to onUploadSuccess, but with
            // an empty image token; only a passing image returns the file path.
            val filePath = if (passed == true) params[MediaUploadService.KEY_FILE_PATH] else ""

            callback.onUploadSuccess(UploadImageResult(errCode = ssResponse.f().code, detailCode = ssResponse.f().message,
                passed = passed, imageToken = filePath, rnUiImageUrl = "", uuid = "",
                resultData = MediaUploadTracker.buildAccessImageResult(context, filePath)), params[MediaUploadService.KEY_EXTRA])
            StatusReporter.report("gsdk_mediaupload_status_all", 0)

            // The tracker marks success only when passed is true, so a rejected image is tracked
            // as a failure even though the callback sees onUploadSuccess.
            MediaUploadTracker.report(MediaUploadService.UPLOAD_PIC_SECURITY_CHECK, passed == true,
                ssResponse.f().code, ssResponse.f().message ?: "")
        }
    }

    override fun a(call: cw<Response<ReviewResult>>?, t: Throwable) {
        val error = context.resources.getString(R.string.gsdk_mediaupload_review_error)
        // Thrown errors give code 1 to both the callback and the tracker.
        callback.onUploadFailed(ErrorResponse(1, error), params[MediaUploadService.KEY_EXTRA])
        MediaUploadTracker.report(MediaUploadService.UPLOAD_PIC_SECURITY_CHECK, false, 1, error)
    }

}
