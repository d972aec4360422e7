// Stand-in for the host SDK's permission helper.
package com.bytedance.ttgame.framework.module.util

import android.content.Context
import android.content.pm.PackageManager

object PermissionUtil {
    @JvmStatic
    fun hasPermissions(context: Context, vararg permissions: String): Boolean =
        permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
}
