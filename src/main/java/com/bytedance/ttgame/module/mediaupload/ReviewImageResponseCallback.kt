/*
 * Delivers the outcome of the fast review request sent by MediaUploadService.fastRequestReview to
 * a ReviewImgCallback. Failures are reported to ErrorReporter and successes to StatusReporter.
 */
package com.bytedance.ttgame.module.mediaupload

import android.app.Activity

import com.bytedance.ttgame.module.mediaupload.api.ErrorResponse
import com.bytedance.ttgame.module.mediaupload.api.Response
import com.bytedance.ttgame.module.mediaupload.api.ReviewImageResult
import com.bytedance.ttgame.module.mediaupload.api.ReviewImgCallback

import g.optional.mediaupload.ErrorReporter
import g.optional.mediaupload.ReviewResult
import g.optional.mediaupload.StatusReporter
import g.wrapper.baselib.ttnet.cw
import g.wrapper.baselib.ttnet.cz
import g.wrapper.baselib.ttnet.dt

class ReviewImageResponseCallback(private val callback: ReviewImgCallback, private val context: Activity) : cz<Response<ReviewResult>> {
    override fun a(call: cw<Response<ReviewResult>>?, ssResponse: dt<Response<ReviewResult>>?) {
        // Failure on a null ssResponse, a false e() or a non-success body code: the callback gets
        // 5, and the report uses c() and the server message when present.
        if (ssResponse == null || !ssResponse.e() || ssResponse.f().code != MediaUploadService.CODE_SUCCESS) {
            val error = context.resources.getString(R.string.gsdk_mediaupload_review_error)
            callback.onReviewFailed(ErrorResponse(5, error))
            ErrorReporter.report(ssResponse?.c() ?: 5, ssResponse?.f()?.message ?: error)
        } else {
            // Null data gives a ReviewImageResult with passed set to null instead of a failure.
            // The status report runs whether the image passed or not.
            callback.onReviewSuccess(ReviewImageResult(ssResponse.f().data?.passed))
            StatusReporter.report("gsdk_mediaupload_status_all", 0)
        }
    }

    override fun a(call: cw<Response<ReviewResult>>?, t: Throwable) {
        val error = context.resources.getString(R.string.gsdk_mediaupload_review_error)
        callback.onReviewFailed(ErrorResponse(1, error))
        ErrorReporter.report(1, error)
    }

}
