// Stand-in for the host SDK's main configuration: only the BOE (test environment) switch is read here.
package com.bytedance.ttgame.core

class SdkConfig(@JvmField var mIsBoe: Boolean = false)
