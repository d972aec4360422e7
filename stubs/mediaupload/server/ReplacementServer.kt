// Replacement for the game server's media-upload API and for the cloud store, on loopback. It answers
// from what it was sent and what it keeps in its folder: image tokens and their reviews, per-role
// upload counts, and the uploaded files (images/<uri>), so that a later run finds them.
package mediaupload.server

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections
import java.util.Properties
import java.util.UUID

class ReplacementServer(
    private val dir: File, private val quota: Int = 10, private val ratio: String? = null,
    private val maxSize: Long = 5L shl 20
) {
    private val gson = Gson()
    private val images = File(dir, "images")
    private val tokens = Store(File(dir, "tokens.properties"))  // token -> issued | passed:uri | rejected:uri
    private val uploads = Store(File(dir, "uploads.properties"))  // app/server/role -> upload params granted
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Each request's method and URI, in arrival order. */
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())

    val url: String get() = "http://localhost:${server.address.port}/"

    fun start() = apply {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    fun stop() = server.stop(0)

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        requests += "${exchange.requestMethod} ${exchange.requestURI}"
        val query = exchange.requestURI.query.orEmpty().split("&").associate { it.substringBefore("=") to it.substringAfter("=", "") }
        val body = exchange.requestBody.readBytes()
        val json by lazy { gson.fromJson(String(body), JsonObject::class.java) }
        val answer: Any = try {
            when (exchange.requestURI.path.removePrefix("/")) {
                "store" -> {
                    val uri = "gsdk-" + UUID.randomUUID().toString().replace("-", "")
                    images.mkdirs()
                    File(images, uri).writeBytes(body)
                    mapOf("uri" to uri)
                }
                "gsdk/mediaupload/upload_params" -> {
                    val token = query["image_token"].orEmpty()
                    when {
                        token.isEmpty() -> fail(-1, "image token missing")
                        tokens[token] != null && tokens[token] != "issued" -> fail(-2, "image token already used")
                        else -> ok(uploadParams().also { tokens[token] = "issued" })
                    }
                }
                "gsdk/mediaupload/upload_request" -> {
                    val role = listOf("appId", "serverId", "roleId").map { json.get(it)?.asString.orEmpty() }
                    val key = role.joinToString("/")
                    val count = uploads[key]?.toInt() ?: 0
                    when {
                        role.any { it.isEmpty() } || role[0].toInt() <= 0 -> fail(-1, "invalid app, server or role id")
                        count >= quota -> fail(-11004, "upload quota of this role used up")
                        else -> ok(uploadParams().also { uploads[key] = (count + 1).toString() })
                    }
                }
                "gsdk/mediaupload/review" -> {
                    val token = json.get("imageToken")?.asString.orEmpty()
                    val uri = json.getAsJsonObject("options")?.get("uri")?.asString.orEmpty()
                    when (tokens[token]) {
                        null -> fail(-3, "unknown image token")
                        "issued" -> {
                            val passed = isHeld(uri)
                            tokens[token] = (if (passed) "passed:" else "rejected:") + uri
                            ok(mapOf("passed" to passed))
                        }
                        else -> fail(-2, "image token already used")
                    }
                }
                "gsdk/mediaupload/fast_review" -> {
                    val state = tokens[json.get("image_token")?.asString.orEmpty()]
                    if (state == null) fail(-3, "unknown image token")
                    else ok(mapOf("passed" to state.startsWith("passed:")))
                }
                "gsdk/mediaupload/image_url" -> {
                    val uuid = query["uuid"].orEmpty()
                    if (isHeld(uuid)) ok(mapOf("url" to cdnUrl(uuid))) else fail(-4, "unknown image uuid")
                }
                "gsdk/mediaupload/image_urls" ->
                    ok(json.getAsJsonArray("uuids").map { it.asString }.filter { isHeld(it) }.associateWith { cdnUrl(it) })
                else -> {
                    exchange.sendResponseHeaders(404, -1)
                    return
                }
            }
        } catch (e: Exception) {
            exchange.sendResponseHeaders(500, -1)
            return
        }
        val bytes = gson.toJson(answer).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private val cdnHost: String get() = "localhost:${server.address.port}/cdn"

    private fun uploadParams() = mapOf("ratio" to ratio, "maxSize" to maxSize, "host" to cdnHost,
        "template" to TEMPLATE, "uploadUrl" to url + "store")

    private fun cdnUrl(uri: String) = "https://$cdnHost/$uri$TEMPLATE"

    private fun isHeld(uri: String) = uri.matches(Regex("[\\w-]+")) && File(images, uri).isFile

    private fun ok(data: Any) = mapOf("code" to 0, "message" to "success", "data" to data)

    private fun fail(code: Int, message: String) = mapOf("code" to code, "message" to message)

    /** A properties file that is written on every change. */
    private class Store(private val file: File) {
        private val props = Properties().apply { if (file.isFile) file.inputStream().use { load(it) } }

        operator fun get(key: String): String? = props.getProperty(key)

        operator fun set(key: String, value: String) {
            props.setProperty(key, value)
            file.parentFile.mkdirs()
            file.outputStream().use { props.store(it, null) }
        }
    }

    companion object {
        const val TEMPLATE = "~tplv-gsdk-image.image"
    }
}
