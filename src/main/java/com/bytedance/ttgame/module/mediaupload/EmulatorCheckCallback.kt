/*
 * Stores the secure service's emulator verdict in a process-wide flag on MediaUploadService, so
 * the most recent answer received is the one in force.
 */
package com.bytedance.ttgame.module.mediaupload

import com.bytedance.ttgame.module.secure.api.IEmulatorCheckCallback

/** Keeps the secure service's answer, which turns both picker entry points off on an emulator. */
class EmulatorCheckCallback : IEmulatorCheckCallback {
    override fun onResult(isEmulator: Boolean) {
        MediaUploadService.mIsEmulator = isEmulator
    }
}
