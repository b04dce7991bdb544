package com.alranix.barsy.bridge

/**
 * How bridge.js makes a call: FULL_SYNC returns the value or throws, WEB_PROMISE wraps the same
 * synchronous answer in a JS Promise, FULL_PROMISE settles a JS Promise when the native Promise does.
 */
enum class CallType { FULL_SYNC, WEB_PROMISE, FULL_PROMISE }

/**
 * Marks an interface function that WebViewNativeBridge offers to the page.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class NativeCall(val value: CallType)

/**
 * An error that reaches JavaScript as a "BridgeError" carrying [code].
 */
class BridgeException(val code: String, message: String, cause: Throwable? = null) : RuntimeException(message, cause)

interface IWebViewNativeBridge {
    fun init()
    fun dispose()
}
