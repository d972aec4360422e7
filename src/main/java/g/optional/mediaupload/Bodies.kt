/*
 * Shapes exchanged with the game server through Request's endpoints, plus the upload store's
 * reply, which VCloudUploader parses with Gson. Gson matches JSON keys to property names by
 * default, so renaming uri would change what gets parsed.
 */
package g.optional.mediaupload

/**
 * Upload params from the server. ratio ("w:h") caps the long side over the short side, maxSize is
 * in bytes, host and template make the CDN URL, uploadUrl is where VCloudUploader sends the file.
 */
data class UploadParams(val ratio: String?, val maxSize: Long, val host: String, val template: String, val uploadUrl: String)

data class UploadRequestBody(val appId: Int, val serverId: String, val roleId: String)

data class ImageUuidsBody(val uuids: Array<String>)

data class ReviewOptions(val vcloud: Boolean, val uri: String)

data class ReviewImageRequest(val imageToken: String, val options: ReviewOptions, val extra: String, val securityPolicy: String)

data class ReviewResult(val passed: Boolean?)

/** The cloud store's answer to an upload: the stored file's uri. */
data class VCloudImageInfo(val uri: String?)
