/*
 * Holds one decoded command; a null payment makes writeSync launch nothing.
 */
package com.alranix.barsy.embedded

import kotlinx.serialization.Serializable

@Serializable
internal data class MyPosSmartCommand(
    val payment: MyPosSmartPayment? = null,
)
