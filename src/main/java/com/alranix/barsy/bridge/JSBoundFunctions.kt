package com.alranix.barsy.bridge

import android.os.Handler
import android.os.Looper
import kotlin.reflect.KClass
import kotlin.reflect.KType

/**
 * A JavaScript function that the page passed as an argument; [binding] is its id in bridge.js.
 */
abstract class JSBoundFunction(protected val bridge: WebViewNativeBridge, val binding: Long) {
    fun close() = bridge.removeFunctionBinding(this)
}

class JSFunction(bridge: WebViewNativeBridge, binding: Long) : JSBoundFunction(bridge, binding) {
    fun callAndKeep() = bridge.callBoundFunction(this)
    fun callAndClose() = callAndKeep().also { close() }
}

class JSFunction1<A>(bridge: WebViewNativeBridge, binding: Long) : JSBoundFunction(bridge, binding) {
    fun callAndKeep(a: A) = bridge.callBoundFunction(this, a)
    fun callAndClose(a: A) = callAndKeep(a).also { close() }
}

class JSFunction2<A, B>(bridge: WebViewNativeBridge, binding: Long) : JSBoundFunction(bridge, binding) {
    fun callAndKeep(a: A, b: B) = bridge.callBoundFunction(this, a, b)
    fun callAndClose(a: A, b: B) = callAndKeep(a, b).also { close() }
}

/**
 * A JavaScript function whose result (a value or a thenable) comes back through finishPromise and
 * is decoded into [kClass].
 */
abstract class JSAsyncBoundFunction<R>(bridge: WebViewNativeBridge, binding: Long, val kClass: KClass<*>) :
    JSBoundFunction(bridge, binding)

class JSAsyncFunction0<R>(bridge: WebViewNativeBridge, binding: Long, kClass: KClass<*>) :
    JSAsyncBoundFunction<R>(bridge, binding, kClass) {
    fun callAndKeep(): Promise<R> = bridge.callBoundFunctionAsync(this)
    fun callAndClose(): Promise<R> = callAndKeep().also { close() }
}

class JSAsyncFunction1<A, R>(bridge: WebViewNativeBridge, binding: Long, kClass: KClass<*>) :
    JSAsyncBoundFunction<R>(bridge, binding, kClass) {
    fun callAndKeep(a: A): Promise<R> = bridge.callBoundFunctionAsync(this, a)
    fun callAndClose(a: A): Promise<R> = callAndKeep(a).also { close() }
}

class JSAsyncFunction2<A, B, R>(bridge: WebViewNativeBridge, binding: Long, kClass: KClass<*>) :
    JSAsyncBoundFunction<R>(bridge, binding, kClass) {
    fun callAndKeep(a: A, b: B): Promise<R> = bridge.callBoundFunctionAsync(this, a, b)
    fun callAndClose(a: A, b: B): Promise<R> = callAndKeep(a, b).also { close() }
}

val KType.kClass: KClass<*> get() = classifier as KClass<*>

/**
 * Runs [block] now when on the main thread, otherwise posts it there.
 */
fun doInMainThread(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) block()
    else Handler(Looper.getMainLooper()).post(block)
}
