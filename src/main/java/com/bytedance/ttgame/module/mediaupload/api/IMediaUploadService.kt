/*
 * Declares the calls every implementation offers through ModuleManager. The fetch and review calls
 * exist only on MediaUploadService, which is why the example host and the React Native bridge cast
 * to it.
 */
package com.bytedance.ttgame.module.mediaupload.api

import android.app.Activity
import android.content.Context

import com.bytedance.ttgame.core.SdkConfig

/**
 * The module's entry points for the game. Results come back only through the callbacks.
 */
interface IMediaUploadService {
    fun accessLocalImage(context: Activity, sourceType: Int, needCrop: Boolean, map: Map<String, String>, callback: AccessImgCallback)

    fun uploadGameImage(context: Activity, map: Map<String, String>, callback: UploadImgCallback)

    fun oneKeyUploadGameImage(context: Activity, sourceType: Int, needCrop: Boolean, map: Map<String, String>, callback: UploadImgCallback)

    fun onInit(app: Context?, sdkConfig: SdkConfig?)
}
