// Stand-in for the host network library's callback: a response, or a transport failure.
package g.wrapper.baselib.ttnet

interface cz<T> {
    fun a(call: cw<T>?, ssResponse: dt<T>?)
    fun a(call: cw<T>?, t: Throwable)
}
