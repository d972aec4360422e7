// Stand-in for the host SDK's account configuration: uniqueId is the signed-in user, empty when no one is signed in.
package com.bytedance.ttgame.main.internal

interface IGameSdkConfigService {
    val uniqueId: String?
}
