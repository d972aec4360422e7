// Stand-in for the host SDK's service registry: services the host registers, and modules found by
// their registration (META-INF/services), each kept as one instance.
package com.bytedance.ttgame.framework.module.spi

import java.util.ServiceLoader
import java.util.concurrent.ConcurrentHashMap

object ModuleManager {
    private val services = ConcurrentHashMap<Class<*>, Any>()

    fun <T : Any> registerService(clazz: Class<T>, service: T) {
        services[clazz] = service
    }

    fun <T> getService(clazz: Class<T>): T? {
        val service = services[clazz] ?: ServiceLoader.load(clazz, clazz.classLoader).firstOrNull()
            ?.let { services.putIfAbsent(clazz, it) ?: it }
        return clazz.cast(service)
    }
}
