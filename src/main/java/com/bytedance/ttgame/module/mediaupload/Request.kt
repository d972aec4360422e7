/*
 * Declares the Retrofit endpoints the module calls for image URLs, upload parameters, upload
 * requests and reviews. The paths are relative, so they resolve against the base URL the Retrofit
 * instance is built with. Every call returns the same wrapper around Response, whose code and data
 * carry the server's verdict and payload.
 */
package com.bytedance.ttgame.module.mediaupload

import com.bytedance.ttgame.module.mediaupload.api.DownLoadImageResult
import com.bytedance.ttgame.module.mediaupload.api.Response

import g.optional.mediaupload.ImageUuidsBody
import g.optional.mediaupload.ReviewImageRequest
import g.optional.mediaupload.ReviewResult
import g.optional.mediaupload.UploadParams
import g.optional.mediaupload.UploadRequestBody
import g.wrapper.baselib.ttnet.cw

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The game server's media-upload API. commonParams asks the host's network layer to add its common
 * parameters; deviceId is sent only when not null.
 */
interface Request {
    @GET("gsdk/mediaupload/image_url")
    fun queryImageUrl(@Query("uuid") uuid: String): cw<Response<DownLoadImageResult>>

    /**
     * The uuids travel in the JSON body. The answer maps uuids to URLs, as DownloadImagesCallback
     * describes.
     */
    @POST("gsdk/mediaupload/image_urls")
    fun queryImageUrls(@Body body: ImageUuidsBody, @Query("common_params") commonParams: Boolean): cw<Response<Map<String, String>>>

    @POST("gsdk/mediaupload/fast_review")
    fun fastReviewImage(@Query("device_id") deviceId: String?, @Query("common_params") commonParams: Boolean,
                        @Body body: Map<String, @JvmSuppressWildcards Any>): cw<Response<ReviewResult>>

    @GET("gsdk/mediaupload/upload_params")
    fun acquireUploadParams(@Query("image_token") token: String): cw<Response<UploadParams>>

    /**
     * The server derives upload params from the app, server and role ids. acquireUploadParams
     * above gets the same shape from an existing image token.
     */
    @POST("gsdk/mediaupload/upload_request")
    fun requestUploadImage(@Query("common_params") commonParams: Boolean, @Body body: UploadRequestBody): cw<Response<UploadParams>>

    @POST("gsdk/mediaupload/review")
    fun requestReviewImage(@Query("device_id") deviceId: String?, @Query("common_params") commonParams: Boolean,
                           @Body body: ReviewImageRequest): cw<Response<ReviewResult>>
}
