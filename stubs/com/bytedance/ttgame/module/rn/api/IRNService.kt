// Stand-in for the host SDK's React Native module: pages call a registered API's methods by name,
// each taking the current activity, the page's params and a promise for the answer.
package com.bytedance.ttgame.module.rn.api

import android.app.Activity

interface RNPromise {
    fun resolve(result: Any?)
    fun reject(code: Int, message: String?)
}

interface IRNService {
    fun registerRNAPI(api: Any)
}

class RNService : IRNService {
    private val apis = mutableListOf<Any>()

    override fun registerRNAPI(api: Any) {
        apis += api
    }

    /** A page's call: the first registered API with a method of that name answers it. */
    fun call(activity: Activity, method: String, params: Map<String, String>, promise: RNPromise) {
        for (api in apis) {
            val m = api.javaClass.methods.firstOrNull { it.name == method && it.parameterCount == 3 } ?: continue
            m.invoke(api, activity, params, promise)
            return
        }
        promise.reject(-1, "no RN method $method")
    }
}
