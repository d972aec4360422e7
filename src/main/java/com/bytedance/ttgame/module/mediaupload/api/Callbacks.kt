/*
 * Defines the game-facing result interfaces, one per operation, each with a success and a failure
 * method. Upload and download answers carry back the caller's extra string. onUploading is only a
 * progress report; the other methods end a request.
 */
package com.bytedance.ttgame.module.mediaupload.api

interface AccessImgCallback {
    fun onAccessSuccess(result: AccessImageResult)
    fun onAccessFailed(error: ErrorResponse)
}

interface UploadImgCallback {
    fun onUploadSuccess(result: UploadImageResult, extra: String?)
    fun onUploadFailed(error: ErrorResponse, extra: String?)
    /** progress is the share of the file sent, in percent. */
    fun onUploading(progress: Long, extra: String?)
}

interface DownloadImgCallback {
    fun onDownloadSuccess(result: DownLoadImageResult, extra: String?)
    fun onDownloadFailed(error: ErrorResponse, extra: String?)
}

/** result maps each uuid the server knows to its image URL. */
interface DownloadImagesCallback {
    fun onDownloadSuccess(result: Map<String, String>?, extra: String?)
    fun onDownloadFailed(error: ErrorResponse, extra: String?)
}

interface ReviewImgCallback {
    fun onReviewSuccess(result: ReviewImageResult)
    fun onReviewFailed(error: ErrorResponse)
}
