// Stand-in for the host SDK's network module: it hands on to Square Retrofit with Gson over OkHttp,
// and adapts Retrofit's calls to the host's call type cw.
package com.bytedance.ttgame.framework.module.network

import g.wrapper.baselib.ttnet.cw
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

interface IRetrofit {
    fun <T> create(service: Class<T>): T
}

interface IRetrofitService {
    fun createNewRetrofit(url: String): IRetrofit
}

class RetrofitService : IRetrofitService {
    override fun createNewRetrofit(url: String): IRetrofit {
        val retrofit = Retrofit.Builder().baseUrl(url)
            .addCallAdapterFactory(CwCallAdapterFactory)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        return object : IRetrofit {
            override fun <T> create(service: Class<T>): T = retrofit.create(service)
        }
    }

    private object CwCallAdapterFactory : CallAdapter.Factory() {
        override fun get(returnType: Type, annotations: Array<out Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
            if (getRawType(returnType) != cw::class.java) return null
            val bodyType = getParameterUpperBound(0, returnType as ParameterizedType)
            return object : CallAdapter<Any, cw<Any>> {
                override fun responseType(): Type = bodyType
                override fun adapt(call: Call<Any>): cw<Any> = cw(call)
            }
        }
    }
}
