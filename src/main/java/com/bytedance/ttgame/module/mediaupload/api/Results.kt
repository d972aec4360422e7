/*
 * Value types carried by the callbacks and the server's Response wrapper. Being data classes, they
 * compare by value, which lets the tests match an ErrorResponse's code and message exactly.
 */
package com.bytedance.ttgame.module.mediaupload.api

data class ErrorResponse(val code: Int, val message: String?)

/** The server's answer: code 0 is success, data its payload. */
data class Response<T>(val code: Int, val message: String?, val data: T?)

/** A local image: its path, pixel size and byte size (0 where the file can't be read). */
data class AccessImageResult(val filePath: String, val width: Int, val height: Int, val size: Long)

/**
 * resultData is the local image the upload was made from; the tests compare its size with the
 * source file's length.
 */
data class UploadImageResult(
    val errCode: Int, val detailCode: String?, val passed: Boolean?, val imageToken: String?,
    val rnUiImageUrl: String?, val uuid: String?, val resultData: AccessImageResult?
)

data class DownLoadImageResult(val url: String?)

data class ReviewImageResult(val passed: Boolean?)
