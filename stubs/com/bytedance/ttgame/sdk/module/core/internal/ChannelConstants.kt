// Stand-in for the host SDK's channel constants: GSDK_SERVER_URL is the game server, a setting that
// the host (here the example) points at the replacement server on this machine.
package com.bytedance.ttgame.sdk.module.core.internal

object ChannelConstants {
    @JvmField
    var GSDK_SERVER_URL: String = System.getProperty("gsdk.server.url", "http://localhost:8080/")
}
