// Stand-in for the host SDK's secure module: its emulator check, and a SecureService that answers it
// from the device's build properties.
package com.bytedance.ttgame.module.secure.api

import android.os.Build

interface IEmulatorCheckCallback {
    fun onResult(isEmulator: Boolean)
}

interface ISecureService {
    fun isEmulatorBackUp(callback: IEmulatorCheckCallback)
}

class SecureService : ISecureService {
    override fun isEmulatorBackUp(callback: IEmulatorCheckCallback) {
        callback.onResult(Build.FINGERPRINT.startsWith("generic") || Build.HARDWARE in setOf("goldfish", "ranchu")
                || Build.MODEL.contains("Emulator") || Build.PRODUCT.contains("sdk_gphone"))
    }
}
