/*
 * Runs the image pick and upload flow. Entry methods check the caller's params map, then ask for
 * permissions through ProxyPermissionActivity or start MediaAccessActivity. The two ResultReceiver
 * classes bring each result back by calling an entry method again, so one upload can pass through
 * them several times. Uploads then get parameters from the server, and checkThenUploadVCloud
 * validates the file and hands it to VCloudUploader. The result either goes to review or returns a
 * CDN URL. The params map is state shared across those passes: it carries the KEY_INTERNAL_CALL
 * mark and, after picking, KEY_FILE_PATH.
 */
package com.bytedance.ttgame.module.mediaupload

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.text.TextUtils

import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.framework.module.network.IRetrofit
import com.bytedance.ttgame.framework.module.network.IRetrofitService
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.framework.module.util.PermissionUtil
import com.bytedance.ttgame.framework.module.util.isI18nFlavor
import com.bytedance.ttgame.main.internal.IGameSdkConfigService
import com.bytedance.ttgame.main.internal.IMainInternalService
import com.bytedance.ttgame.module.mediaupload.api.AccessImgCallback
import com.bytedance.ttgame.module.mediaupload.api.DownloadImagesCallback
import com.bytedance.ttgame.module.mediaupload.api.DownloadImgCallback
import com.bytedance.ttgame.module.mediaupload.api.ErrorResponse
import com.bytedance.ttgame.module.mediaupload.api.IMediaUploadService
import com.bytedance.ttgame.module.mediaupload.api.Response
import com.bytedance.ttgame.module.mediaupload.api.ReviewImgCallback
import com.bytedance.ttgame.module.mediaupload.api.UploadImageResult
import com.bytedance.ttgame.module.mediaupload.api.UploadImgCallback
import com.bytedance.ttgame.module.rn.api.IRNService
import com.bytedance.ttgame.module.secure.api.ISecureService
import com.bytedance.ttgame.sdk.module.core.internal.ChannelConstants
import com.bytedance.ttgame.sdk.module.utils.ProcessUtils

import g.optional.mediaupload.ErrorReporter
import g.optional.mediaupload.FileUtil
import g.optional.mediaupload.ImageUuidsBody
import g.optional.mediaupload.MediaUploadRnBridge
import g.optional.mediaupload.MediaUploadTracker
import g.optional.mediaupload.ReviewImageRequest
import g.optional.mediaupload.ReviewOptions
import g.optional.mediaupload.StatusReporter
import g.optional.mediaupload.UploadParams
import g.optional.mediaupload.UploadRequestBody
import g.optional.mediaupload.UriPathResolver
import g.optional.mediaupload.VCloudImageInfo
import g.optional.mediaupload.VCloudUploadListener
import g.optional.mediaupload.VCloudUploader
import g.wrapper.baselib.ttnet.cw
import g.wrapper.baselib.ttnet.cz
import g.wrapper.baselib.ttnet.dt

import java.io.File

import org.json.JSONObject

import timber.log.Timber

class MediaUploadService : IMediaUploadService {
    companion object {

        const val TAG = "{gsdk_mediaupload}"

        /**
         * Every response handler in this module treats this body code as success; any other code
         * takes the failure branch.
         */
        const val CODE_SUCCESS = 0
        /**
         * Only requestUploadImage checks this code, mapping it to error 16 instead of the generic
         * 15.
         */
        const val CODE_LIMIT_ERROR = -11004

        /**
         * Fallback upper bound for the image ratio, used when the upload parameters carry no
         * usable ratio and review is on.
         */
        private const val IMAGE_MAX_RATIO_UPLOAD = 1.8

        /**
         * Looser fallback used when review is turned off.
         */
        private const val IMAGE_MAX_RATIO_UPLOAD_NO_REVIEW = 2.8

        /**
         * The receivers also match these request codes as result codes. 600 and 601 mark
         * permission results and choose which entry method is re-entered; 602 to 604 mark results
         * that carry a file path.
         */
        const val REQUEST_CODE_PERMISSION = 600

        const val REQUEST_CODE_PERMISSION_ONE_KEY = 601

        const val REQUEST_CODE_CROP = 602

        const val REQUEST_CODE_CAMERA = 603

        const val REQUEST_CODE_SELECT = 604

        /**
         * These keys are used both in the caller's params map and as names for Intent extras or
         * result Bundle entries.
         */
        const val KEY_REQUEST_CODE = "request_code"

        const val KEY_RESULT_RECEIVER = "result_receiver"

        const val KEY_PERMISSIONS = "permissions"

        const val KEY_SOURCE_TYPE = "source_type"

        const val KEY_NEED_CROP = "need_crop"

        const val KEY_ASPECT_X = "aspect_x"

        const val KEY_ASPECT_Y = "aspect_y"

        const val KEY_IMAGE_TOKEN = "image_token"

        const val KEY_FILE_PATH = "file_path"

        const val KEY_EXTRA = "extra"

        /**
         * Review stays on unless this entry equals "false" in any case; see isNeedReview.
         */
        const val KEY_NEED_REVIEW = "need_review"

        /**
         * Written as "true" into the caller's map after the first successful parameter check, so
         * later passes from the receivers skip the start and check tracking events.
         */
        const val KEY_INTERNAL_CALL = "internal_call"

        const val KEY_STATUS = "status"

        const val KEY_ERROR_CODE = "error_code"

        const val KEY_ERROR_MSG = "error_msg"

        const val KEY_SECURITY_POLICY = "security_policy"

        const val KEY_APP_ID = "app_id"

        const val KEY_SERVER_ID = "server_id"

        const val KEY_ROLE_ID = "role_id"

        /**
         * These base URLs are used only when mIsBoe is true; the i18n flavor takes the oversea
         * one.
         */
        private const val BOE_CN_URL = "https://gimage.example/"

        private const val BOE_OVERSEA_URL = "https://gimage-sg.example/"

        /**
         * Read once from the main service's SdkConfig when the companion initializes. It decides
         * the base URL and whether review requests carry a device id.
         */
        @JvmStatic
        internal var mIsBoe = false

        /**
         * When true, accessLocalImage and oneKeyUploadGameImage fail at once with code 100, before
         * any other check. Plain uploadGameImage does not look at it.
         */
        @JvmStatic
        internal var mIsEmulator = false

        /**
         * These are the only accepted sourceType values; anything else fails with code 7. The
         * camera source also needs the CAMERA permission.
         */
        const val MEDIA_TYPE_PHOTO_ALBUM = 1

        const val MEDIA_TYPE_CAMERA = 2

        /**
         * Stage names sent to MediaUploadTracker, in roughly the order an upload reaches them.
         */
        const val UPLOAD_PIC_START = "upload_pic_start"

        const val UPLOAD_PIC_PARAMS_CHECK = "upload_pic_params_check"

        const val UPLOAD_PIC_AUTHORIZE = "upload_pic_authorize"

        const val UPLOAD_PIC_CLICK_PHONE_SHOOT = "upload_pic_click_phone_shoot"

        const val UPLOAD_PIC_CLICK_PHONE_PHOTO_LIB = "upload_pic_click_phone_photo_lib"

        const val UPLOAD_PIC_GET_UPLOAD_PARAMS = "upload_pic_get_upload_params"

        const val UPLOAD_PIC_CHECK_PIC = "upload_pic_check_pic"

        const val UPLOAD_PIC_UPLOAD_VIDEO_CLOUD = "upload_pic_upload_video_cloud"

        const val UPLOAD_PIC_SECURITY_CHECK = "upload_pic_security_check"

        init {
            // Because of the !!, the companion cannot initialize unless the main internal service
            // is already registered with ModuleManager.
            mIsBoe = ModuleManager.getService<IMainInternalService>(IMainInternalService::class.java)!!.sdkConfig.mIsBoe
        }
    }

    /**
     * Built on first use and then kept. The base URL is fixed at that moment, so a later change to
     * mIsBoe does not move requests to another host.
     */
    private val retrofit: IRetrofit by lazy {
        val url = if (mIsBoe) {
            if (isI18nFlavor()) {
                BOE_OVERSEA_URL
            } else {
                BOE_CN_URL
            }
        } else {
            ChannelConstants.GSDK_SERVER_URL
        }
        val retrofitService = ModuleManager.getService<IRetrofitService>(IRetrofitService::class.java)!!
        retrofitService.createNewRetrofit(url)
    }

    /**
     * Picks or shoots an image without uploading it. Without permissions it starts
     * ProxyPermissionActivity, and AccessPermissionResultReceiver calls this method again through
     * ModuleManager once permission is granted. With permissions it starts MediaAccessActivity,
     * whose file path comes back to a receiver of the same type.
     */
    override fun accessLocalImage(context: Activity, sourceType: Int, needCrop: Boolean, map: Map<String, String>, callback: AccessImgCallback) {
        if (mIsEmulator) {
            val error = context.resources.getString(R.string.gsdk_mediaupload_media_emulator_error)
            callback.onAccessFailed(ErrorResponse(100, error))
            return
        }
        if (sourceType != MEDIA_TYPE_PHOTO_ALBUM && sourceType != MEDIA_TYPE_CAMERA) {
            val error = context.resources.getString(R.string.gsdk_mediaupload_param_error)
            callback.onAccessFailed(ErrorResponse(7, error))
            return
        }

        val permission = if (sourceType == MEDIA_TYPE_CAMERA) {
            arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA
            )
        } else {
            arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        }

        // The receiver carries every argument, so the re-entry repeats this call with the same
        // values.
        if (!PermissionUtil.hasPermissions(context, *permission)) {  // 没有权限，请求权限
            val intent = Intent(context, ProxyPermissionActivity::class.java)
            intent.putExtra(
                KEY_RESULT_RECEIVER,
                AccessPermissionResultReceiver(context, sourceType, needCrop, map, callback)
            )
            intent.putExtra(KEY_PERMISSIONS, permission)
            intent.putExtra(KEY_REQUEST_CODE, REQUEST_CODE_PERMISSION)
            context.startActivity(intent)
        } else {  // 有权限，启动选择图片/拍照界面
            val intent = Intent(context, MediaAccessActivity::class.java)
            try {
                // Aspect values default to 1 when absent; for example, aspect_x "16" with no
                // aspect_y gives 16 and 1. A value that is not an integer ends the call with code
                // 7 before any Activity starts.
                intent.putExtra(KEY_ASPECT_X, map[KEY_ASPECT_X]?.toInt() ?: 1)
                intent.putExtra(KEY_ASPECT_Y, map[KEY_ASPECT_Y]?.toInt() ?: 1)
            } catch (e: NumberFormatException) {
                val error = context.resources.getString(R.string.gsdk_mediaupload_param_error)
                callback.onAccessFailed(ErrorResponse(7, error))
                return
            }

            intent.putExtra(
                KEY_RESULT_RECEIVER,
                AccessPermissionResultReceiver(context, sourceType, needCrop, map, callback)
            )
            intent.putExtra(KEY_SOURCE_TYPE, sourceType)
            intent.putExtra(KEY_NEED_CROP, needCrop)
            context.startActivity(intent)
        }
    }

    /**
     * Uploads the image named by KEY_FILE_PATH. The order is: start event (first pass only),
     * parameter checks, login check, storage permission, then acquireUploadParams when review is
     * on or requestUploadImage when it is off; both paths meet in checkThenUploadVCloud. A missing
     * permission sends the flow through ProxyPermissionActivity and
     * UploadPermissionResultReceiver, which calls this method again with the same map.
     */
    override fun uploadGameImage(context: Activity, map: Map<String, String>, callback: UploadImgCallback) {
        if (map[KEY_INTERNAL_CALL] != "true") {  // 统计上传开始时间
            MediaUploadTracker.report(UPLOAD_PIC_START, JSONObject())
        }

        val needReview = isNeedReview(map)

        // Review uploads need a token as well as a path. Uploads without review instead need the
        // three ids checked next.
        if (map[KEY_FILE_PATH].isNullOrEmpty() ||
            (needReview && map[KEY_IMAGE_TOKEN].isNullOrEmpty())
        ) {
            val error = context.resources.getString(R.string.gsdk_mediaupload_image_path_or_token_error)
            callback.onUploadFailed(ErrorResponse(7, error), map[KEY_EXTRA])
            MediaUploadTracker.report(UPLOAD_PIC_PARAMS_CHECK, false, 7, error)
            return
        }

        // app_id must parse as Int: "123" passes, while "12a" or a missing value fails.
        // requestUploadImage depends on this.
        if (!needReview && (map[KEY_APP_ID]?.toIntOrNull() == null
                    || map[KEY_SERVER_ID].isNullOrEmpty()
                    || map[KEY_ROLE_ID].isNullOrEmpty())) {
            val error = context.resources.getString(R.string.gsdk_mediaupload_app_id_or_server_id_or_role_id)
            callback.onUploadFailed(ErrorResponse(7, error), map[KEY_EXTRA])
            MediaUploadTracker.report(UPLOAD_PIC_PARAMS_CHECK, false, 7, error)
            return
        }

        val gameSdkConfigService = ModuleManager.getService<IGameSdkConfigService>(IGameSdkConfigService::class.java)!!
        // An empty uniqueId counts as not logged in and is reported as code 8.
        if (TextUtils.isEmpty(gameSdkConfigService.uniqueId)) {
            val error = context.resources.getString(R.string.gsdk_mediaupload_not_login)
            callback.onUploadFailed(ErrorResponse(8, error), map[KEY_EXTRA])
            MediaUploadTracker.report(UPLOAD_PIC_PARAMS_CHECK, false, 8, error)
            return
        }

        // The mark is written into the caller's own map object, which the receivers hold on to, so
        // it survives the permission round trip.
        if (map[KEY_INTERNAL_CALL] != "true") {  // 统计参数检查完成时间
            (map as MutableMap)[KEY_INTERNAL_CALL] = "true"

            MediaUploadTracker.report(UPLOAD_PIC_PARAMS_CHECK, true, 0, "")
        }

        val permission = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

        // Only storage permissions are needed here. The receiver gets sourceType 0 because no
        // picker takes part in this path.
        if (!PermissionUtil.hasPermissions(context, *permission)) {  // 没有权限，请求权限
            val intent = Intent(context, ProxyPermissionActivity::class.java)
            intent.putExtra(
                KEY_RESULT_RECEIVER,
                UploadPermissionResultReceiver(context, 0, false, map as MutableMap<String, String>, callback)
            )
            intent.putExtra(KEY_PERMISSIONS, permission)
            intent.putExtra(KEY_REQUEST_CODE, REQUEST_CODE_PERMISSION)
            context.startActivity(intent)
        } else {  // 有权限，直接上传图片
            if (needReview) acquireUploadParams(context, map, callback)
            else {  // 不需要审核，则直接请求上传参数
                requestUploadImage(context, map, callback)
            }
        }
    }

    /**
     * Picks or shoots an image and uploads it. After a permission grant with code 601,
     * UploadPermissionResultReceiver calls this method again. After picking, the receiver writes
     * the file path into the map and calls uploadGameImage, which skips its start and check events
     * because this method has already set KEY_INTERNAL_CALL.
     */
    override fun oneKeyUploadGameImage(context: Activity, sourceType: Int, needCrop: Boolean,
                                       map: Map<String, String>, callback: UploadImgCallback) {
        if (mIsEmulator) {
            val error = context.resources.getString(R.string.gsdk_mediaupload_media_emulator_error)
            callback.onUploadFailed(ErrorResponse(100, error), map[KEY_EXTRA])
            return
        }

        if (map[KEY_INTERNAL_CALL] != "true") {  // 统计上传开始时间
            MediaUploadTracker.report(UPLOAD_PIC_START, JSONObject())
        }

        // Only the token is checked here, because the file path does not exist until the user has
        // picked an image.
        if (isNeedReview(map) && map[KEY_IMAGE_TOKEN].isNullOrEmpty()) {
            val error = context.resources.getString(R.string.gsdk_mediaupload_image_path_or_token_error)
            callback.onUploadFailed(ErrorResponse(7, error), map[KEY_EXTRA])
            MediaUploadTracker.report(UPLOAD_PIC_PARAMS_CHECK, false, 7, error)
            return
        }

        if (sourceType != MEDIA_TYPE_PHOTO_ALBUM && sourceType != MEDIA_TYPE_CAMERA) {
            val error = context.resources.getString(R.string.gsdk_mediaupload_param_error)
            callback.onUploadFailed(ErrorResponse(7, error), map[KEY_EXTRA])
            MediaUploadTracker.report(UPLOAD_PIC_PARAMS_CHECK, false, 7, error)
            return
        }

        val needReview = isNeedReview(map)
        if (!needReview && (map[KEY_APP_ID]?.toIntOrNull() == null
                    || map[KEY_SERVER_ID].isNullOrEmpty()
                    || map[KEY_ROLE_ID].isNullOrEmpty())) {
            val error = context.resources.getString(R.string.gsdk_mediaupload_app_id_or_server_id_or_role_id)
            callback.onUploadFailed(ErrorResponse(7, error), map[KEY_EXTRA])
            MediaUploadTracker.report(UPLOAD_PIC_PARAMS_CHECK, false, 7, error)
            return
        }

        val gameSdkConfigService =
            ModuleManager.getService<IGameSdkConfigService>(IGameSdkConfigService::class.java)!!
        if (TextUtils.isEmpty(gameSdkConfigService.uniqueId)) {
            val error = context.resources.getString(R.string.gsdk_mediaupload_not_login)
            callback.onUploadFailed(ErrorResponse(8, error), map[KEY_EXTRA])
            MediaUploadTracker.report(UPLOAD_PIC_PARAMS_CHECK, false, 8, error)
            return
        }

        if (map[KEY_INTERNAL_CALL] != "true") {  // 统计参数检查完成时间
            (map as MutableMap)[KEY_INTERNAL_CALL] = "true"

            MediaUploadTracker.report(UPLOAD_PIC_PARAMS_CHECK, true, 0, "")
        }

        val permission = if (sourceType == MEDIA_TYPE_CAMERA) {  // 判断权限
            arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA
            )
        } else {
            arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        }

        if (!PermissionUtil.hasPermissions(context, *permission)) {  // 没有权限，请求权限
            val intent = Intent(context, ProxyPermissionActivity::class.java)
            intent.putExtra(
                KEY_RESULT_RECEIVER,
                UploadPermissionResultReceiver(context, sourceType, needCrop, map as MutableMap<String, String>, callback)
            )
            intent.putExtra(KEY_PERMISSIONS, permission)
            // Code 601 makes the receiver re-enter this method rather than uploadGameImage.
            intent.putExtra(KEY_REQUEST_CODE, REQUEST_CODE_PERMISSION_ONE_KEY)
            context.startActivity(intent)
        } else {  // 有权限，启动选择图片/拍照界面
            val intent = Intent(context, MediaAccessActivity::class.java)
            try {
                // Same aspect parsing as in accessLocalImage, but a bad value is also tracked as a
                // failed parameter check.
                intent.putExtra(KEY_ASPECT_X, map[KEY_ASPECT_X]?.toInt() ?: 1)
                intent.putExtra(KEY_ASPECT_Y, map[KEY_ASPECT_Y]?.toInt() ?: 1)
            } catch (e: NumberFormatException) {
                val error = context.resources.getString(R.string.gsdk_mediaupload_param_error)
                callback.onUploadFailed(ErrorResponse(7, error), map[KEY_EXTRA])
                MediaUploadTracker.report(UPLOAD_PIC_PARAMS_CHECK, false, 7, error)
                return
            }

            intent.putExtra(
                KEY_RESULT_RECEIVER,
                UploadPermissionResultReceiver(context, sourceType, needCrop, map as MutableMap<String, String>, callback)
            )
            intent.putExtra(KEY_SOURCE_TYPE, sourceType)
            intent.putExtra(KEY_NEED_CROP, needCrop)
            context.startActivity(intent)
        }
    }

    /**
     * Only a blank uuid (empty or whitespace) is rejected locally, with code 7. Anything else is
     * sent, and DownloadImageResponseCallback handles the reply.
     */
    fun fetchGameImage(context: Activity, uuid: String, extra: String?, callback: DownloadImgCallback) {
        if (uuid.isBlank()) {
            val error = context.resources.getString(R.string.gsdk_mediaupload_download_uuid_empty)
            callback.onDownloadFailed(ErrorResponse(7, error), extra)
            ErrorReporter.report(7, error)
            return
        }

        val request = retrofit.create(Request::class.java)
        request.queryImageUrl(uuid).a(DownloadImageResponseCallback(callback, extra, context))
    }

    fun fetchGameImages(context: Activity, uuids: Array<String>?, extra: String?, callback: DownloadImagesCallback) {
        // A null or empty array fails with code 7 and sends no request; blank entries inside the
        // array are not checked.
        if (uuids == null || uuids.isEmpty()) {
            val error = context.resources.getString(R.string.gsdk_mediaupload_download_uuid_empty)
            callback.onDownloadFailed(ErrorResponse(7, error), extra)
            ErrorReporter.report(7, error)
            return
        }

        val request = retrofit.create(Request::class.java)
        request.queryImageUrls(ImageUuidsBody(uuids), true)
            .a(DownloadImagesResponseCallback(callback, extra, context))
    }

    /**
     * Sends a review request with the caller's whole map as its parameters; only the image token
     * is required. The device id is the uniqueId when mIsBoe is true and null otherwise, the same
     * rule requestReview uses.
     */
    fun fastRequestReview(context: Activity, map: Map<String, String>, callback: ReviewImgCallback) {
        if (map[KEY_IMAGE_TOKEN].isNullOrEmpty()) {
            val error = context.resources.getString(R.string.gsdk_mediaupload_image_path_or_token_error)
            callback.onReviewFailed(ErrorResponse(7, error))
            ErrorReporter.report(7, error)
            return
        }

        val deviceId = if (mIsBoe) {
            val gameSdkConfigService = ModuleManager.getService<IGameSdkConfigService>(IGameSdkConfigService::class.java)!!
            gameSdkConfigService.uniqueId
        } else {
            null
        }

        val request = retrofit.create(Request::class.java)
        val baseParam = mutableMapOf<String, Any>()
        baseParam.putAll(map)
        request.fastReviewImage(deviceId, true, baseParam).a(ReviewImageResponseCallback(callback,  context))
    }

    /**
     * First step of the review path: gets upload parameters for the image token. A response with
     * null data counts as failure, which keeps the !! in the success branch from failing. Bad
     * responses are tracked with c() or 3, thrown errors with 1.
     */
    private fun acquireUploadParams(context: Activity, params: Map<String, String>, callback: UploadImgCallback) {
        val request = retrofit.create(Request::class.java)
        request.acquireUploadParams(params[KEY_IMAGE_TOKEN] ?: "").a(object : cz<Response<UploadParams>> {
            override fun a(call: cw<Response<UploadParams>>?, ssResponse: dt<Response<UploadParams>>?) {
                if (ssResponse == null || !ssResponse.e()
                    || ssResponse.f().code != CODE_SUCCESS || ssResponse.f().data == null) {  // 获取上传参数失败
                    val error = context.resources.getString(R.string.gsdk_mediaupload_fetch_upload_params_error)
                    callback.onUploadFailed(ErrorResponse(3, error), params[KEY_EXTRA])
                    MediaUploadTracker.report(UPLOAD_PIC_GET_UPLOAD_PARAMS, false,
                        ssResponse?.c() ?: 3,
                        ssResponse?.f()?.message ?: error)
                } else {  // 获取上传参数成功
                    MediaUploadTracker.report(UPLOAD_PIC_GET_UPLOAD_PARAMS, true, 0, "")

                    checkThenUploadVCloud(context, params, callback, ssResponse.f().data!!)
                }
            }

            override fun a(call: cw<Response<UploadParams>>?, t: Throwable) {
                val error = context.resources.getString(R.string.gsdk_mediaupload_fetch_upload_params_error)
                callback.onUploadFailed(ErrorResponse(1, error), params[KEY_EXTRA])
                MediaUploadTracker.report(UPLOAD_PIC_GET_UPLOAD_PARAMS, false, 1, error)
            }
        })
    }

    /**
     * The !! depend on the entry methods having checked the three ids and that the app id parses
     * as an integer.
     */
    private fun requestUploadImage(context: Activity, params: Map<String, String>, callback: UploadImgCallback) {
        val request = retrofit.create(Request::class.java)
        request.requestUploadImage(true, UploadRequestBody(params[KEY_APP_ID]!!.toInt(),
            params[KEY_SERVER_ID]!!, params[KEY_ROLE_ID]!!)).a(object : cz<Response<UploadParams>> {
            override fun a(call: cw<Response<UploadParams>>?, ssResponse: dt<Response<UploadParams>>?) {
                if (ssResponse == null || !ssResponse.e()
                    || ssResponse.f().code != CODE_SUCCESS || ssResponse.f().data == null) {  // 获取上传参数失败
                    // The quantity limit is checked first so that it gets code 16 rather than the
                    // generic 15. Failures on this no-review path go to ErrorReporter instead of
                    // MediaUploadTracker.
                    if (ssResponse != null && ssResponse.f()?.code == CODE_LIMIT_ERROR) { // 超过上传数量限制
                        val error = context.resources.getString(R.string.gsdk_mediaupload_media_exceed_quantity_limit)
                        callback.onUploadFailed(ErrorResponse(16, error), params[KEY_EXTRA])
                        ErrorReporter.report(16, error)
                        return
                    }
                    val error = context.resources.getString(R.string.gsdk_mediaupload_media_request_upload_fail)
                    callback.onUploadFailed(ErrorResponse(15, error), params[KEY_EXTRA])
                    ErrorReporter.report(
                        ssResponse?.c() ?: 15,
                        ssResponse?.f()?.message ?: error
                    )
                } else {  // 获取上传参数成功
                    checkThenUploadVCloud(context, params, callback, ssResponse.f().data!!)
                }
            }

            override fun a(call: cw<Response<UploadParams>>?, t: Throwable) {
                val error = context.resources.getString(R.string.gsdk_mediaupload_media_request_upload_fail)
                callback.onUploadFailed(ErrorResponse(1, error), params[KEY_EXTRA])
                ErrorReporter.report(1, error)
            }
        })
    }

    /**
     * Validates the local file against the server's upload parameters in this order: the file
     * exists (9), it has an image extension (10), its ratio is at most the limit (11), and its
     * size is at most uploadParams.maxSize (2). Only then does it upload through VCloudUploader.
     * The upload listener either starts requestReview or, without review, returns the final result
     * itself.
     */
    private fun checkThenUploadVCloud(context: Activity, params: Map<String, String>, callback: UploadImgCallback, uploadParams: UploadParams) {
        // 解析路径
        var imageFilePath = params[KEY_FILE_PATH] ?: ""
        // A value with a URI scheme, such as a content URI, is resolved to a file path; a plain
        // path has no scheme and is used as it is. A failed resolve leaves an empty path, which
        // then fails the existence check with code 9.
        val imageUri = Uri.parse(imageFilePath)
        if (imageUri != null && !TextUtils.isEmpty(imageUri.scheme)) {
            imageFilePath = UriPathResolver.resolvePath(context, imageUri) ?: ""
        }

        if (!FileUtil.fileExists(imageFilePath)) {  // 文件不存在
            val error = context.resources.getString(R.string.gsdk_mediaupload_image_not_exist)
            callback.onUploadFailed(ErrorResponse(9, error), params[KEY_EXTRA])
            MediaUploadTracker.report(UPLOAD_PIC_CHECK_PIC, false, 9, error)
            return
        } else if (FileUtil.getImageFileExt(imageFilePath).isEmpty()) { // 图片格式不对
            val error = context.resources.getString(R.string.gsdk_mediaupload_image_format_error)
            callback.onUploadFailed(ErrorResponse(10, error), params[KEY_EXTRA])
            MediaUploadTracker.report(UPLOAD_PIC_CHECK_PIC, false, 10, error)
            return
        }

        // "16:9" gives 16.0 / 9.0 ≈ 1.78. Anything that does not split into two numbers falls back
        // to the constants. A second part of 0 gives Infinity, so no image fails the ratio check.
        val maxRatio = if (uploadParams.ratio?.split(":")?.mapNotNull { it.toDoubleOrNull() }?.size == 2) {
            // Values that are not numbers are dropped, so "16:x:9" also counts as two numbers and
            // gives 16 / 9.
            val ratioArr = uploadParams.ratio?.split(":")?.mapNotNull { it.toDoubleOrNull() }

            ratioArr!![0] / ratioArr[1]
        } else {
            if (isNeedReview(params)) IMAGE_MAX_RATIO_UPLOAD else IMAGE_MAX_RATIO_UPLOAD_NO_REVIEW
        }

        // The check uses >, so an image exactly at the limit passes. The ratio check runs before
        // the size check.
        if (FileUtil.getImageRatio(imageFilePath) > maxRatio) { // 图片比例不对
            val error = context.resources.getString(R.string.gsdk_mediaupload_image_ratio_error)
            callback.onUploadFailed(ErrorResponse(11, error), params[KEY_EXTRA])
            MediaUploadTracker.report(UPLOAD_PIC_CHECK_PIC, false, 11, error)
            return
        } else if (FileUtil.getFileSize(File(imageFilePath)) > uploadParams.maxSize) { // 图片大小不对
            val error = context.resources.getString(R.string.gsdk_mediaupload_image_size_error)
            callback.onUploadFailed(ErrorResponse(2, error), params[KEY_EXTRA])
            MediaUploadTracker.report(UPLOAD_PIC_CHECK_PIC, false, 2, error)
            return
        } else {
            MediaUploadTracker.report(UPLOAD_PIC_CHECK_PIC, true, 0, "")
        }

        // 上传图片到点播
        VCloudUploader.upload(uploadParams, imageFilePath, object : VCloudUploadListener {
            override fun onUploadSuccess(imageInfo: VCloudImageInfo) {
                MediaUploadTracker.report(UPLOAD_PIC_UPLOAD_VIDEO_CLOUD, true, 0, "")

                if (isNeedReview(params)) {  // 需要审核，开始审核
                    requestReview(context, callback, params, imageInfo)
                } else {  // 不需要审核，直接返回URL
                    // The template is appended directly after the uri with no separator, and a
                    // null uri becomes the text null in the URL.
                    val url = generateVcloudCdnUrl(uploadParams.host, imageInfo.uri, uploadParams.template)
                    // Without review, imageToken carries the local file path rather than a server
                    // token, and passed is always true.
                    callback.onUploadSuccess(UploadImageResult(errCode = 0, detailCode = "", passed = true,
                        imageToken = params[KEY_FILE_PATH], rnUiImageUrl = url, uuid = imageInfo.uri,
                        resultData = MediaUploadTracker.buildAccessImageResult(context, params[KEY_FILE_PATH])), params[KEY_EXTRA])
                    StatusReporter.report("gsdk_mediaupload_status_all", 0)
                }
            }

            // Only this failure is logged through Timber, together with the path that was tried.
            override fun onUploadFail(errCode: Int, errMsg: String?) {
                Timber.tag(TAG).i("upload image ($imageFilePath) to vcloud fail")

                val error = context.resources.getString(R.string.gsdk_mediaupload_upload_vcloud_error)
                callback.onUploadFailed(ErrorResponse(4, error), params[KEY_EXTRA])
                // The tracker gets the uploader's own code and message, while the callback always
                // gets 4.
                MediaUploadTracker.report(UPLOAD_PIC_UPLOAD_VIDEO_CLOUD, false, errCode,errMsg ?: error)
            }

            override fun onUploading(progress: Long) {
                callback.onUploading(progress, params[KEY_EXTRA])
            }
        })
    }

    /**
     * Sends the uploaded image's uri, with the caller's token and security policy, for review;
     * UploadSecurityCheckCallback turns the reply into the final upload result. The token !! holds
     * because this runs only with review on, where the entry methods required a token.
     */
    private fun requestReview(context: Activity, callback: UploadImgCallback, params: Map<String, String>, imageInfo: VCloudImageInfo) {
        val deviceId = if (mIsBoe) {
            val gameSdkConfigService = ModuleManager.getService<IGameSdkConfigService>(IGameSdkConfigService::class.java)!!
            gameSdkConfigService.uniqueId
        } else {
            null
        }
        val request = retrofit.create(Request::class.java)
        request.requestReviewImage(deviceId, true,
            ReviewImageRequest(params[KEY_IMAGE_TOKEN]!!,
                ReviewOptions(true, imageInfo.uri ?: ""),
                "", params[KEY_SECURITY_POLICY] ?: "")).a(UploadSecurityCheckCallback(params, callback, context))
    }

    /**
     * Review is on by default: an absent value means review, and only "false" in any case turns it
     * off. For example, "FALSE" disables review, while "no" or "0" keep it on.
     */
    private fun isNeedReview(params: Map<String, String>): Boolean {
        if (params[KEY_NEED_REVIEW] == null) {
            return true
        }
        return !params[KEY_NEED_REVIEW].equals("false", ignoreCase = true)
    }

    private fun generateVcloudCdnUrl(host: String, uri: String?, template: String): String {
        return "https://$host/$uri$template"
    }

    /**
     * Starts the emulator check and, only in the main process, registers the React Native bridge.
     * A missing secure or RN service is skipped rather than failing init.
     */
    override fun onInit(app: Context?, sdkConfig: SdkConfig?) {

        ModuleManager.getService<ISecureService>(ISecureService::class.java)?.isEmulatorBackUp(
            EmulatorCheckCallback()
        )

        if(ProcessUtils.isInMainProcess(app)) {
            ModuleManager.getService<IRNService>(IRNService::class.java)?.registerRNAPI(
                MediaUploadRnBridge()
            )
        }
    }

    /**
     * Receives, on the main looper, the results of the Activities started by accessLocalImage. A
     * permission result re-enters accessLocalImage through ModuleManager; a picker result delivers
     * the path or a cancel error 14.
     */
    private class AccessPermissionResultReceiver(
        private val context: Activity, private val sourceType: Int, private val needCrop: Boolean,
        private val params: Map<String, String>, private val callback: AccessImgCallback
    ) : ResultReceiver(Handler(Looper.getMainLooper())) {
        override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
            when (resultCode) {
                REQUEST_CODE_PERMISSION -> {  // 请求权限结果
                    // Bundle.getInt returns 0 for a missing key, so only an explicit nonzero value
                    // for a permission counts as denied.
                    if (resultData.getInt(
                            Manifest.permission.READ_EXTERNAL_STORAGE) != 0 ||
                        resultData.getInt(Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0) {
                        val error = context.resources.getString(R.string.gsdk_mediaupload_permission_deny_error)
                        callback.onAccessFailed(ErrorResponse(13, error))
                        MediaUploadTracker.report(UPLOAD_PIC_AUTHORIZE, false, 13, error)
                        return
                    }
                    if (sourceType == MEDIA_TYPE_CAMERA && resultData.getInt(Manifest.permission.CAMERA) != 0) {
                        val error = context.resources.getString(R.string.gsdk_mediaupload_camera_permission_deny_error)
                        callback.onAccessFailed(ErrorResponse(13, error))
                        MediaUploadTracker.report(UPLOAD_PIC_AUTHORIZE, false, 13, error)
                        return
                    }
                    MediaUploadTracker.report(UPLOAD_PIC_AUTHORIZE, true, 0, "")

                    // Because of the ?., a missing service ends the flow silently, without calling
                    // the callback.
                    ModuleManager.getService<IMediaUploadService>(IMediaUploadService::class.java)
                        ?.accessLocalImage(context, sourceType, needCrop, params, callback)
                }

                REQUEST_CODE_CROP, REQUEST_CODE_CAMERA, REQUEST_CODE_SELECT -> {  // 图片路径
                    // A result without a path means the user cancelled picking. This is only
                    // reported to the callback, not tracked.
                    val filePath = resultData.getString(KEY_FILE_PATH) ?: run {
                        val error = context.resources.getString(R.string.gsdk_mediaupload_media_access_cancel)
                        callback.onAccessFailed(ErrorResponse(14, error))
                        return
                    }

                    callback.onAccessSuccess(MediaUploadTracker.buildAccessImageResult(context, filePath)!!)
                }
            }
        }
    }

    /**
     * Upload version of the access receiver. It keeps the caller's map as a MutableMap so the
     * picked path can be written into it before uploadGameImage is called again.
     */
    private class UploadPermissionResultReceiver(
        private val context: Activity, private val sourceType: Int, private val needCrop: Boolean,
        private val params: MutableMap<String, String>, private val callback: UploadImgCallback
    ) : ResultReceiver(Handler(Looper.getMainLooper())) {
        override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
            when (resultCode) {
                // This is the result of uploadGameImage's own request, which never asked for the
                // camera, so only storage grants are checked.
                REQUEST_CODE_PERMISSION -> {  // 请求权限结果
                    if (resultData.getInt(Manifest.permission.READ_EXTERNAL_STORAGE) != 0 ||
                        resultData.getInt(Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0) {
                        val error = context.resources.getString(R.string.gsdk_mediaupload_permission_deny_error)
                        callback.onUploadFailed(ErrorResponse(13, error), params[KEY_EXTRA])
                        MediaUploadTracker.report(UPLOAD_PIC_AUTHORIZE, false, 13, error)
                        return
                    } else {
                        MediaUploadTracker.report(UPLOAD_PIC_AUTHORIZE, true, 0, "")
                    }

                    ModuleManager.getService<IMediaUploadService>(IMediaUploadService::class.java)!!
                        .uploadGameImage(context, params, callback)
                }

                // This is the result of the one-key request; the camera grant is also checked when
                // the source is the camera.
                REQUEST_CODE_PERMISSION_ONE_KEY -> {
                    if (resultData.getInt(Manifest.permission.READ_EXTERNAL_STORAGE) != 0 ||
                        resultData.getInt(Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0) {
                        val error = context.resources.getString(R.string.gsdk_mediaupload_permission_deny_error)
                        callback.onUploadFailed(ErrorResponse(13, error), params[KEY_EXTRA])
                        MediaUploadTracker.report(UPLOAD_PIC_AUTHORIZE, false, 13, error)
                        return
                    }
                    if (sourceType == MEDIA_TYPE_CAMERA && resultData.getInt(Manifest.permission.CAMERA) != 0) {
                        val error = context.resources.getString(R.string.gsdk_mediaupload_camera_permission_deny_error)
                        callback.onUploadFailed(ErrorResponse(13, error), params[KEY_EXTRA])
                        MediaUploadTracker.report(UPLOAD_PIC_AUTHORIZE, false, 13, error)
                        return
                    }
                    MediaUploadTracker.report(UPLOAD_PIC_AUTHORIZE, true, 0, "")

                    ModuleManager.getService<IMediaUploadService>(IMediaUploadService::class.java)!!
                        .oneKeyUploadGameImage(context, sourceType, needCrop, params, callback)
                }

                REQUEST_CODE_CROP, REQUEST_CODE_CAMERA, REQUEST_CODE_SELECT -> {  // 图片路径
                    val filePath = resultData.getString(KEY_FILE_PATH) ?: run {
                        val error = context.resources.getString(R.string.gsdk_mediaupload_media_access_cancel)
                        callback.onUploadFailed(ErrorResponse(14, error), params[KEY_EXTRA])
                        // A cancel here goes to ErrorReporter, while the access receiver only
                        // tells the callback.
                        ErrorReporter.report(14, error)
                        return
                    }

                    // Filling in the path lets uploadGameImage pass its path check.
                    // KEY_INTERNAL_CALL was already set on the first pass, so no second start or
                    // check event is tracked.
                    params[KEY_FILE_PATH] = filePath
                    ModuleManager.getService<IMediaUploadService>(IMediaUploadService::class.java)!!
                        .uploadGameImage(context, params, callback)
                }
            }
        }
    }

}
