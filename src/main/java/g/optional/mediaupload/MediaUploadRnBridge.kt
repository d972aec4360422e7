/*
 * Adapts React Native promise calls to the module's callback API. Each method reads string
 * parameters from the page's map and calls the matching MediaUploadService method. The wrapped
 * callback resolves the promise with the result object on success and rejects it with the error's
 * code and message on failure; the callbacks' extra string is not passed to the page.
 */
package g.optional.mediaupload

import android.app.Activity
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.module.mediaupload.MediaUploadService
import com.bytedance.ttgame.module.mediaupload.MediaUploadService.Companion.KEY_EXTRA
import com.bytedance.ttgame.module.mediaupload.api.DownLoadImageResult
import com.bytedance.ttgame.module.mediaupload.api.DownloadImagesCallback
import com.bytedance.ttgame.module.mediaupload.api.DownloadImgCallback
import com.bytedance.ttgame.module.mediaupload.api.ErrorResponse
import com.bytedance.ttgame.module.mediaupload.api.IMediaUploadService
import com.bytedance.ttgame.module.mediaupload.api.ReviewImageResult
import com.bytedance.ttgame.module.mediaupload.api.ReviewImgCallback
import com.bytedance.ttgame.module.rn.api.RNPromise

/**
 * What React Native pages call: the three public calls that IMediaUploadService lacks. Each answers
 * the page with the callback's result, or the error's code and message. fetchGameImages takes its
 * uuids comma-separated under "uuids".
 */
class MediaUploadRnBridge {
    /**
     * Looked up on every access, so each call uses whatever instance is registered at that moment.
     * The cast throws when none, or a different implementation, is registered.
     */
    private val service: MediaUploadService
        get() = ModuleManager.getService(IMediaUploadService::class.java) as MediaUploadService

    fun fetchGameImage(activity: Activity, params: Map<String, String>, promise: RNPromise) {
        // A missing uuid is sent as an empty string; the extra passes through unchanged.
        service.fetchGameImage(activity, params["uuid"] ?: "", params[KEY_EXTRA], object : DownloadImgCallback {
            override fun onDownloadSuccess(result: DownLoadImageResult, extra: String?) = promise.resolve(result)
            override fun onDownloadFailed(error: ErrorResponse, extra: String?) = promise.reject(error.code, error.message)
        })
    }

    fun fetchGameImages(activity: Activity, params: Map<String, String>, promise: RNPromise) {
        // Blank entries are dropped, so "a,,b" gives a and b. A missing key passes a null array.
        // The example host's fetch-images job splits without this filter.
        val uuids = params["uuids"]?.split(",")?.filter { it.isNotBlank() }?.toTypedArray()
        service.fetchGameImages(activity, uuids, params[KEY_EXTRA], object : DownloadImagesCallback {
            override fun onDownloadSuccess(result: Map<String, String>?, extra: String?) = promise.resolve(result)
            override fun onDownloadFailed(error: ErrorResponse, extra: String?) = promise.reject(error.code, error.message)
        })
    }

    fun fastRequestReview(activity: Activity, params: Map<String, String>, promise: RNPromise) {
        // The whole parameter map goes to the review call as is.
        service.fastRequestReview(activity, params, object : ReviewImgCallback {
            override fun onReviewSuccess(result: ReviewImageResult) = promise.resolve(result)
            override fun onReviewFailed(error: ErrorResponse) = promise.reject(error.code, error.message)
        })
    }
}
