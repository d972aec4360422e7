/*
 * Checks module start-up and how the request host is chosen. The first test finds the module by
 * its service registration. On a host that reports an emulator, it expects 100 from the
 * local-image and one-key calls, while a page call still reaches the module. The second test
 * registers a Retrofit service that records each base URL asked for but always talks to the test's
 * server. It then tries three BOE and flavor settings in turn.
 */
package com.bytedance.ttgame.module.mediaupload

import com.bytedance.ttgame.framework.module.network.IRetrofitService
import com.bytedance.ttgame.framework.module.network.RetrofitService
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.framework.module.util.i18nFlavor
import com.bytedance.ttgame.module.mediaupload.api.IMediaUploadService
import java.util.ServiceLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class InitTest : ModuleTest() {
    @Test
    fun onInitRegistersTheBridgeAndAppliesTheEmulatorAnswer() {
        // single() fails on no registration as well as on several, so exactly one provider must be
        // listed.
        assertTrue(ServiceLoader.load(IMediaUploadService::class.java).single() is MediaUploadService)
        val host = host(emulator = true).apply { image = png(300, 300) }
        host.service.accessLocalImage(host.activity, 1, false, hashMapOf(), answers)
        assertEquals(100, code(host.await(answers)))
        host.service.oneKeyUploadGameImage(host.activity, 2, false, hashMapOf("image_token" to "t"), answers)
        assertEquals(100, code(host.await(answers)))
        // An empty uuid from the page gets the same 7 as a blank direct fetch, which shows that
        // the bridge call reached the module.
        host.rn.call(host.activity, "fetchGameImage", mapOf("uuid" to ""), answers)
        assertEquals(7, code(host.await(answers)))
    }

    @Test
    fun boeChoosesTheHostByFlavorAndSendsTheDeviceId() {
        val host = host()
        val asked = mutableListOf<String>()
        // Every host the module asks for is this machine's replacement server.
        ModuleManager.registerService(IRetrofitService::class.java, object : IRetrofitService {
            // The URL asked for is recorded, but the Retrofit is built on host.server.url so the
            // request is still answered.
            override fun createNewRetrofit(url: String) = RetrofitService().createNewRetrofit(host.server.url).also { asked += url }
        })
        try {
            // With BOE the host is a fixed one chosen by flavor, and without BOE the expected base
            // is host.server.url itself.
            for ((boe, i18n, url) in listOf(Triple(true, false, "https://gimage.example/"),
                    Triple(true, true, "https://gimage-sg.example/"), Triple(false, true, host.server.url))) {
                MediaUploadService.mIsBoe = boe
                i18nFlavor = i18n
                // A new instance is made for each case, after the static switch and the flavor are
                // set.
                MediaUploadService().fastRequestReview(host.activity, hashMapOf("image_token" to "t"), answers)
                host.await(answers)
                assertEquals(url, asked.last())
                // The request list holds method plus URI, so device_id is looked for in the query
                // string, and it is expected only under BOE.
                assertEquals(boe, "device_id=user-1" in host.server.requests.last())
            }
        } finally {
            // mIsBoe is shared by all instances, so it is reset even when an assertion fails.
            MediaUploadService.mIsBoe = false
        }
    }
}
