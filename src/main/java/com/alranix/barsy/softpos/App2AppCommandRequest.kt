/*
 * Describes one serializable request with five optional command slots, each holding a surrogate
 * payload.
 */
package com.alranix.barsy.softpos

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so callers set only the commands they need.
 */
@Serializable
data class App2AppCommandRequest(
    val onlyRegister: App2AppRequestSurrogate? = null,
    val payment: App2AppRequestSurrogate? = null,
    val lastTxn: App2AppRequestSurrogate? = null,
    val gotoList: App2AppRequestSurrogate? = null,
    val gotoManuelSettlement: App2AppRequestSurrogate? = null,
  )
