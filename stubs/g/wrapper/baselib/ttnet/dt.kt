// Stand-in for the host network library's response: c() is the HTTP code, e() success, f() the body
// (null, whatever T says, when the HTTP code is no success).
package g.wrapper.baselib.ttnet

import retrofit2.Response

class dt<T>(private val response: Response<T>) {
    fun c(): Int = response.code()
    fun e(): Boolean = response.isSuccessful
    @Suppress("UNCHECKED_CAST")
    fun f(): T = response.body() as T
}
