package com.alranix.barsy.bridge

/**
 * A value settled once, from any thread. The first resolve or reject wins; callbacks added after
 * settlement run at once on the adding thread.
 */
class Promise<T> {
    private var settled = false
    private var value: T? = null
    private var error: Throwable? = null
    private val onResolve = mutableListOf<(T) -> Unit>()
    private val onReject = mutableListOf<(Throwable) -> Unit>()

    fun resolve(value: T) {
        val callbacks = synchronized(this) {
            if (settled) return
            settled = true
            this.value = value
            onReject.clear()
            onResolve.toList().also { onResolve.clear() }
        }
        callbacks.forEach { it(value) }
    }

    fun reject(e: Throwable) {
        val callbacks = synchronized(this) {
            if (settled) return
            settled = true
            error = e
            onResolve.clear()
            onReject.toList().also { onReject.clear() }
        }
        callbacks.forEach { it(e) }
    }

    fun then(block: (T) -> Unit): Promise<T> {
        synchronized(this) {
            if (!settled) {
                onResolve.add(block)
                return this
            }
            if (error != null) return this
        }
        @Suppress("UNCHECKED_CAST")
        block(value as T)
        return this
    }

    fun catch(block: (Throwable) -> Unit): Promise<T> {
        val e = synchronized(this) {
            if (!settled) {
                onReject.add(block)
                return this
            }
            error ?: return this
        }
        block(e)
        return this
    }
}
