// Stand-in for the host SDK's process helper: the main process is the one named after the package.
package com.bytedance.ttgame.sdk.module.utils

import android.app.Application
import android.content.Context

object ProcessUtils {
    @JvmStatic
    fun isInMainProcess(context: Context?): Boolean =
        context != null && (Application.getProcessName() ?: context.packageName) == context.packageName
}
