// Stand-in for the host network library's call: a(callback) enqueues it.
package g.wrapper.baselib.ttnet

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class cw<T>(private val call: Call<T>) {
    fun a(callback: cz<T>) {
        call.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) = callback.a(this@cw, dt(response))
            override fun onFailure(call: Call<T>, t: Throwable) = callback.a(this@cw, t)
        })
    }
}
