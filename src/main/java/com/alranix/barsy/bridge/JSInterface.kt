package com.alranix.barsy.bridge

import java.util.concurrent.ExecutorService
import kotlin.reflect.KFunction

/**
 * A native API that WebViewNativeBridge offers to the page under [name].
 */
interface JSInterface {
    val name: String
    val executor: ExecutorService

    fun dispose() {}

    /**
     * Runs [block] on [executor]. The returned Promise is settled by the block (possibly later,
     * from another thread), or rejected when the block throws.
     */
    fun <T> doInBackground(block: (Promise<T>) -> Unit): Promise<T> {
        val promise = Promise<T>()
        executor.execute {
            try {
                block(promise)
            } catch (e: Throwable) {
                promise.reject(e)
            }
        }
        return promise
    }
}

data class JSInterfaceData(
    val name: String,
    val jsInterface: JSInterface,
    val nativeCalls: Map<String, KFunction<*>>,
)
