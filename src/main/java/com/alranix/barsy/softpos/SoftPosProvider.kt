/*
 * The contract each payment-app adapter implements for SoftPos: a request goes in through
 * handleRequest, and replies come back through the handler or the intent-result methods.
 */
package com.alranix.barsy.softpos

import android.content.Intent

interface SoftPosProvider {
    fun setHandler(handler: SoftPosResponseHandler?) {}
    @Throws(ClassNotFoundException::class, IllegalAccessException::class, NoSuchMethodException::class)
    fun handleRequest(req: ByteArray)
    /**
     * By default a successful intent result delivers an empty array.
     */
    fun handleIntentResponse(data: Intent?): ByteArray? { return ByteArray(0) }
    fun handleIntentFailure(resultCode: Int, data: Intent?): ByteArray? { return null }
    fun setParams(params: Map<String, String>)
    fun getSerialNumber(): String?
}
