/*
 * Callback through which a provider hands reply bytes to SoftPos.
 */
package com.alranix.barsy.softpos

interface SoftPosResponseHandler {
    fun dataReceived(data: ByteArray)
}
