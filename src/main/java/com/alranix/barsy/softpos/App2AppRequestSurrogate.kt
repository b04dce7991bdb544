/*
 * Serializable mirror of the SDK's App2AppRequest. kotlinx.serialization fills the nullable
 * fields, and toJava then builds a new SDK request, converting each nested parameter surrogate
 * through its own toJava and copying the rest.
 */
package com.alranix.barsy.softpos

import com.renvilix.app2app.sdk.request.App2AppRequest
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("App2AppRequest")
class App2AppRequestSurrogate(
    val paymentParameters: PaymentParametersSurrogate? = null,
    val configParameters: ConfigParametersSurrogate? = null,
    val registerParameters: RegisterParametersSurrogate? = null,
    val listType: String? = null,
    val customMessage: Map<String, String>? = null
) {
    fun toJava(): App2AppRequest {
        val request = App2AppRequest()
        // Absent nested parameters stay null on the SDK request rather than being built empty.
        request.paymentParameters = paymentParameters?.toJava()
        request.configParameters = configParameters?.toJava()
        request.registerParameters = registerParameters?.toJava()
        request.listType = listType
        // A missing map becomes an empty one, and toMutableMap makes a new map, so changes on the
        // SDK side don't reach this surrogate.
        request.customMessage = (customMessage ?: emptyMap()).toMutableMap()
        return request
    }
}
