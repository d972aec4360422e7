/*
 * Base for the module tests: each builds a ReplacementServer in its own temporary folder and wraps
 * it in a Host. It writes real PNG files for the module to read, and collects answers in one
 * Answers object per test.
 */
package com.bytedance.ttgame.module.mediaupload

import com.bytedance.ttgame.module.mediaupload.api.ErrorResponse
import example.Answers
import example.Host
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import mediaupload.server.ReplacementServer
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs the module as the example host joins it, with a new module instance and server each test. */
@RunWith(RobolectricTestRunner::class)
abstract class ModuleTest {
    @get:Rule
    val tmp = TemporaryFolder()
    /**
     * JUnit makes a new instance for each test method, so answers never carry over between tests.
     */
    val answers = Answers(print = false)

    /**
     * Each call takes a new folder, so tokens, counts and images start empty. maxSize here is 1
     * shl 20 = 1048576 bytes, below the server's own default of 5 shl 20.
     */
    fun server(quota: Int = 10, ratio: String? = null, maxSize: Long = 1L shl 20) = ReplacementServer(tmp.newFolder(), quota, ratio, maxSize)

    fun host(server: ReplacementServer = server(), userId: String = "user-1", emulator: Boolean = false) =
        Host(server, userId, emulator = emulator, newModule = true)

    /**
     * The pixels stay zero, so the image is black, and its width and height are what the module's
     * ratio checks see.
     */
    fun png(width: Int, height: Int): File = tmp.newFile().also { ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", it) }

    fun Host.upload(vararg params: Pair<String, String>): Any {
        service.uploadGameImage(activity, hashMapOf(*params), answers)
        return await(answers)
    }

    /**
     * Casts, so a success answer fails the test with a ClassCastException.
     */
    fun code(answer: Any) = (answer as ErrorResponse).code
}
