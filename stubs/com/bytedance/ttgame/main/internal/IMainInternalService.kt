// Stand-in for the host SDK's main internal service, which hands out the SDK configuration.
package com.bytedance.ttgame.main.internal

import com.bytedance.ttgame.core.SdkConfig

interface IMainInternalService {
    val sdkConfig: SdkConfig
}
