/*
 * Turns the reply to a single image lookup into calls on a DownloadImgCallback and always hands
 * the caller's extra string back unchanged. Each failure is sent to both the callback and
 * ErrorReporter.
 */
package com.bytedance.ttgame.module.mediaupload

import android.app.Activity

import com.bytedance.ttgame.module.mediaupload.api.DownLoadImageResult
import com.bytedance.ttgame.module.mediaupload.api.DownloadImgCallback
import com.bytedance.ttgame.module.mediaupload.api.ErrorResponse
import com.bytedance.ttgame.module.mediaupload.api.Response

import g.optional.mediaupload.ErrorReporter
import g.wrapper.baselib.ttnet.cw
import g.wrapper.baselib.ttnet.cz
import g.wrapper.baselib.ttnet.dt

class DownloadImageResponseCallback(private val callback: DownloadImgCallback, private val extra: String?,
                                    private val context: Activity) : cz<Response<DownLoadImageResult>> {
    override fun a(call: cw<Response<DownLoadImageResult>>?, ssResponse: dt<Response<DownLoadImageResult>>?) {
        // This is the failure branch when ssResponse is null, e() is false, or the body code from
        // f() is not CODE_SUCCESS. The callback always gets 6 here, while the report uses c() and
        // the server message when they exist.
        if (ssResponse == null || !ssResponse.e() || ssResponse.f().code != MediaUploadService.CODE_SUCCESS) {
            val error = context.resources.getString(R.string.gsdk_mediaupload_download_image_error)
            callback.onDownloadFailed(ErrorResponse(6, error), extra)
            ErrorReporter.report(ssResponse?.c() ?: 6, ssResponse?.f()?.message ?: error)
        } else {
            // A success with null data still counts as success, with a DownLoadImageResult built
            // from null.
            callback.onDownloadSuccess(ssResponse.f().data ?: DownLoadImageResult(null), extra)
        }
    }

    override fun a(call: cw<Response<DownLoadImageResult>>?, t: Throwable) {
        val error = context.resources.getString(R.string.gsdk_mediaupload_download_image_error)
        // Thrown errors use code 1 for both the callback and the report.
        callback.onDownloadFailed(ErrorResponse(1, error), extra)
        ErrorReporter.report(1, error)
    }

}
