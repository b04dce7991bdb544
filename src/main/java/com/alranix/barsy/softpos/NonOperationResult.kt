/*
 * Serializable record of five nullable result fields, any of which may be absent.
 */
package com.alranix.barsy.softpos

import kotlinx.serialization.Serializable

@Serializable
data class NonOperationResult(
    val RESULT_KEY: Boolean?,
    val TRANSACTION_KEY: String?,
    val CARD_TYPE_KEY: String?,
    val ACTION_CODE_KEY: String?,
    val TRANSACTION_RESULT_DATA: String?)
