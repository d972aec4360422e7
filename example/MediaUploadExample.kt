// The example host: it does the host SDK's and the game's part for one job of the media-upload
// module, under Robolectric, and answers the system's screens as a person would.
//   mvn -q test -Pexample -Dargs="JOB [--option ...] [key=value ...]"
package example

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.framework.module.network.IRetrofitService
import com.bytedance.ttgame.framework.module.network.RetrofitService
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.framework.module.util.i18nFlavor
import com.bytedance.ttgame.main.internal.IGameSdkConfigService
import com.bytedance.ttgame.main.internal.IMainInternalService
import com.bytedance.ttgame.module.mediaupload.MediaAccessActivity
import com.bytedance.ttgame.module.mediaupload.MediaUploadService
import com.bytedance.ttgame.module.mediaupload.ProxyPermissionActivity
import com.bytedance.ttgame.module.mediaupload.api.AccessImageResult
import com.bytedance.ttgame.module.mediaupload.api.AccessImgCallback
import com.bytedance.ttgame.module.mediaupload.api.DownLoadImageResult
import com.bytedance.ttgame.module.mediaupload.api.DownloadImagesCallback
import com.bytedance.ttgame.module.mediaupload.api.DownloadImgCallback
import com.bytedance.ttgame.module.mediaupload.api.ErrorResponse
import com.bytedance.ttgame.module.mediaupload.api.IMediaUploadService
import com.bytedance.ttgame.module.mediaupload.api.ReviewImageResult
import com.bytedance.ttgame.module.mediaupload.api.ReviewImgCallback
import com.bytedance.ttgame.module.mediaupload.api.UploadImageResult
import com.bytedance.ttgame.module.mediaupload.api.UploadImgCallback
import com.bytedance.ttgame.module.rn.api.IRNService
import com.bytedance.ttgame.module.rn.api.RNPromise
import com.bytedance.ttgame.module.rn.api.RNService
import com.bytedance.ttgame.module.secure.api.ISecureService
import com.bytedance.ttgame.module.secure.api.SecureService
import com.bytedance.ttgame.sdk.module.core.internal.ChannelConstants
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import mediaupload.server.ReplacementServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import timber.log.Timber

/** Every answer the module gives, printed; each final one (a result or an ErrorResponse) is queued. */
class Answers(private val print: Boolean = true) : AccessImgCallback, UploadImgCallback, DownloadImgCallback,
    DownloadImagesCallback, ReviewImgCallback, RNPromise {
    /**
     * One entry per finished request: the result object, an ErrorResponse, or the string "null"
     * when a callback passed null, because LinkedBlockingQueue refuses null elements.
     */
    val finals = LinkedBlockingQueue<Any>()
    /**
     * Every onUploading percentage in arrival order. These never enter finals, so they don't end
     * an await.
     */
    val progress = mutableListOf<Long>()

    private fun answer(name: String, result: Any?, extra: String? = null) {
        if (print) println("$name: $result" + (extra?.let { " (extra=$it)" } ?: ""))
        // Every callback except onUploading lands here, so each call queues exactly one item;
        // extra is only printed.
        finals.put(result ?: "null")
    }

    override fun onAccessSuccess(result: AccessImageResult) = answer("onAccessSuccess", result)
    override fun onAccessFailed(error: ErrorResponse) = answer("onAccessFailed", error)
    override fun onUploadSuccess(result: UploadImageResult, extra: String?) = answer("onUploadSuccess", result, extra)
    override fun onUploadFailed(error: ErrorResponse, extra: String?) = answer("onUploadFailed", error, extra)
    override fun onUploading(progress: Long, extra: String?) {
        if (print) println("onUploading: $progress%")
        this.progress += progress
    }
    override fun onDownloadSuccess(result: DownLoadImageResult, extra: String?) = answer("onDownloadSuccess", result, extra)
    override fun onDownloadSuccess(result: Map<String, String>?, extra: String?) = answer("onDownloadSuccess", result, extra)
    override fun onDownloadFailed(error: ErrorResponse, extra: String?) = answer("onDownloadFailed", error, extra)
    override fun onReviewSuccess(result: ReviewImageResult) = answer("onReviewSuccess", result)
    override fun onReviewFailed(error: ErrorResponse) = answer("onReviewFailed", error)
    override fun resolve(result: Any?) = answer("resolve", result)
    /**
     * A rejected promise becomes an ErrorResponse, so a React Native call fails in the same shape
     * as the direct callbacks.
     */
    override fun reject(code: Int, message: String?) = answer("reject", ErrorResponse(code, message))
}

/**
 * The host: the replacement server on loopback, the host SDK's services registered in ModuleManager,
 * the module from ModuleManager with onInit called, a game activity, and a person at the screens:
 * the permission dialog denies what is in [denied] and grants the rest; the album and the camera
 * return [image] (none: the person cancels), the crop screen returns [cropped] or else its input.
 */
class Host(val server: ReplacementServer, userId: String = "user-1", boe: Boolean = false, i18n: Boolean = false,
           emulator: Boolean = false, newModule: Boolean = false) {
    val app: Application = RuntimeEnvironment.getApplication()
    val rn = RNService()
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    var denied = emptySet<String>()
    var image: File? = null
    var cropped: File? = null
    /**
     * The MediaAccessActivity built most recently; the album, camera and crop results are
     * delivered to it.
     */
    private var screen: Activity? = null
    val service: IMediaUploadService

    init {
        server.start()
        // GSDK_SERVER_URL and i18nFlavor are process-wide, so the last Host built decides them for
        // every later module call.
        ChannelConstants.GSDK_SERVER_URL = server.url
        i18nFlavor = i18n
        if (emulator) ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11/RSR1/1:user/release-keys")
        val config = SdkConfig(boe)
        // All host services are registered before the module is looked up and initialised, so
        // anything it asks ModuleManager for during onInit is already present. The same SdkConfig
        // goes to the main service and to onInit.
        ModuleManager.registerService(IMainInternalService::class.java, object : IMainInternalService {
            override val sdkConfig = config
        })
        ModuleManager.registerService(IGameSdkConfigService::class.java, object : IGameSdkConfigService {
            override val uniqueId = userId
        })
        ModuleManager.registerService(IRetrofitService::class.java, RetrofitService())
        ModuleManager.registerService(ISecureService::class.java, SecureService())
        ModuleManager.registerService(IRNService::class.java, rn)
        // Without newModule, the lookup relies on an implementation registered elsewhere; the !!
        // throws when there is none.
        if (newModule) ModuleManager.registerService(IMediaUploadService::class.java, MediaUploadService())
        service = ModuleManager.getService(IMediaUploadService::class.java)!!
        service.onInit(app, config)
    }

    /** Answers the screens that the module opened, until none is left (or 50 were answered). */
    fun playSystem() {
        // At most 50 screens per call, so a module that keeps opening screens can't stall the
        // loop; await calls this again anyway.
        repeat(50) {
            // Runs pending main-thread work first, so activities started by callbacks or by
            // onCreate are recorded before the next one is taken.
            shadowOf(Looper.getMainLooper()).idle()
            val intent = shadowOf(app).nextStartedActivity ?: return
            // Explicit intents match by class name. The picker intents MediaAccessActivity builds
            // carry only an action and fall to the last branch.
            when (intent.component?.className ?: intent.action) {
                ProxyPermissionActivity::class.java.name -> {
                    val dialog = Robolectric.buildActivity(ProxyPermissionActivity::class.java, intent).setup().get()
                    val asked = shadowOf(dialog).lastRequestedPermission
                    // A permission is granted unless it is in denied. Granting it on the
                    // application shadow too makes later permission checks agree with the dialog.
                    val granted = asked.requestedPermissions.filter { it !in denied }
                    shadowOf(app).grantPermissions(*granted.toTypedArray())
                    // The grant results 0 and -1 are aligned by index with the requested names, as
                    // ProxyPermissionActivity reads them.
                    dialog.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                        asked.requestedPermissions.map { if (it in granted) 0 else -1 }.toIntArray())
                }
                // Only builds the screen; its onCreate starts the album or camera intent, which
                // the next round answers.
                MediaAccessActivity::class.java.name ->
                    screen = Robolectric.buildActivity(MediaAccessActivity::class.java, intent).setup().get()
                "android.content.pm.action.REQUEST_PERMISSIONS" -> {}  // the dialog, answered above
                else -> {
                    // The crop screen gets cropped when it is set and otherwise falls back to
                    // image; album and camera always get image, and null means the person cancels.
                    val picked = cropped?.takeIf { intent.action == "com.android.camera.action.CROP" } ?: image
                    @Suppress("DEPRECATION")
                    val output = intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)
                    // Camera and crop write into an EXTRA_OUTPUT entry, so reading that URI must
                    // yield the picked file's bytes. The album intent has no output and is
                    // answered through the file: URI in the data.
                    if (picked != null && output != null) shadowOf(app.contentResolver).registerInputStreamSupplier(output) { picked.inputStream() }
                    // Sending the result under the intent the screen started gives
                    // onActivityResult the matching request code; RESULT_CANCELED with an empty
                    // data intent models a cancel.
                    shadowOf(screen!!).receiveResult(intent, if (picked == null) Activity.RESULT_CANCELED else Activity.RESULT_OK,
                        Intent().setData(picked?.let { Uri.fromFile(it) }))
                }
            }
        }
    }

    /** Plays the system until the module's final answer arrives. */
    fun await(answers: Answers, seconds: Int = 20): Any {
        // Polls between rounds of playSystem. The default 20 seconds gives 400 rounds of up to 50
        // ms each, plus the rounds' own time.
        repeat(seconds * 20) {
            playSystem()
            answers.finals.poll(50, TimeUnit.MILLISECONDS)?.let { return it }
        }
        error("no answer from the module in $seconds s")
    }
}

@RunWith(RobolectricTestRunner::class)
class MediaUploadExample {
    @Test
    fun run() {
        // Splits -Dargs on single spaces and drops blanks, so "upload --crop app_id=1" gives
        // upload, --crop and app_id=1.
        val words = System.getProperty("args", "").split(" ").filter { it.isNotBlank() }
        // An option without = maps to "", so --crop becomes crop to "" and is tested with in,
        // while --deny=storage,camera maps deny to "storage,camera".
        val options = words.filter { it.startsWith("--") }.associate { it.removePrefix("--").substringBefore("=") to it.substringAfter("=", "") }
        // Params split at the first =, so a=b=c gives a to "b=c".
        val params = HashMap(words.filter { !it.startsWith("--") && "=" in it }.associate { it.substringBefore("=") to it.substringAfter("=") })
        // The remaining words form the job: the first picks the call, and for rn the second names
        // the method.
        val job = words.filter { !it.startsWith("--") && "=" !in it }
        Timber.plant(object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) = println("[$tag] $message")
        })
        // The store folder defaults to mediaupload-store in the working directory; --signed-out
        // hands the host an empty user id.
        val host = Host(ReplacementServer(File(options["store"] ?: "mediaupload-store")), if ("signed-out" in options) "" else "user-1",
            "boe" in options, "i18n" in options, "emulator" in options)
        // A missing --deny yields one empty name, which maps to nothing. Unknown names are
        // ignored, and storage denies both read and write.
        host.denied = options["deny"].orEmpty().split(",").flatMap {
            when (it) {
                "storage" -> listOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                "camera" -> listOf(Manifest.permission.CAMERA)
                else -> emptyList()
            }
        }.toSet()
        host.image = options["image"]?.let(::File)
        host.cropped = options["cropped"]?.let(::File)
        val source = options["source"]?.toInt() ?: MediaUploadService.MEDIA_TYPE_PHOTO_ALBUM
        // The cast is needed because the fetch and review calls are not part of
        // IMediaUploadService.
        val module = host.service as MediaUploadService
        val answers = Answers()
        println("job: $job, params: $params, options: $options")
        when (job.firstOrNull()) {
            "access" -> module.accessLocalImage(host.activity, source, "crop" in options, params, answers)
            "upload" -> module.uploadGameImage(host.activity, params, answers)
            "onekey" -> module.oneKeyUploadGameImage(host.activity, source, "crop" in options, params, answers)
            "fetch" -> module.fetchGameImage(host.activity, params["uuid"].orEmpty(), params["extra"], answers)
            "fetch-images" -> module.fetchGameImages(host.activity, params["uuids"]?.split(",")?.toTypedArray(), params["extra"], answers)
            "review" -> module.fastRequestReview(host.activity, params, answers)
            "rn" -> host.rn.call(host.activity, job.getOrElse(1) { "" }, params, answers)
            else -> error("JOB is one of access, upload, onekey, fetch, fetch-images, review, rn METHOD")
        }
        host.await(answers)
        host.server.stop()
    }
}
