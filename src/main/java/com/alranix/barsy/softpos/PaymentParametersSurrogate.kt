/*
 * Serializable mirror of the library PaymentParameters class, stored under that class's serial
 * name; toJava copies its four fields into a new instance.
 */
package com.alranix.barsy.softpos

import com.renvilix.app2app.sdk.config.PaymentParameters
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("PaymentParameters")
class PaymentParametersSurrogate(
    val amount: String,
    val transactionType: String,
    val transactionId: String? = null,
    val orderId: String? = null
) {
    /**
     * Optional ids left out of the input stay null and are copied across as null.
     */
    fun toJava(): PaymentParameters {
        return PaymentParameters().also {
            it.amount = amount
            it.transactionType = transactionType
            it.orderId = orderId
            it.transactionId = transactionId
        }
    }
}
