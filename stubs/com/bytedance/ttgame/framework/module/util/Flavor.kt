// Stand-in for the host SDK's build flavor: the host sets i18nFlavor for its overseas build.
package com.bytedance.ttgame.framework.module.util

@JvmField
var i18nFlavor = false

fun isI18nFlavor(): Boolean = i18nFlavor
