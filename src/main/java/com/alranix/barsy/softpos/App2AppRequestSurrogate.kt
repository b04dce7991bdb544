package com.alranix.barsy.softpos

import com.renvilix.app2app.sdk.request.App2AppRequest
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serialized type name stays "App2AppRequest" whatever this class is called.
 */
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
        val java_obj = App2AppRequest()
        java_obj.paymentParameters = paymentParameters?.toJava()
        java_obj.configParameters = configParameters?.toJava()
        java_obj.registerParameters = registerParameters?.toJava()
        java_obj.listType = listType
        // A missing customMessage becomes an empty mutable map, so the Java object never receives
        // null here.
        java_obj.customMessage = (customMessage ?: emptyMap()).toMutableMap()
        return java_obj
    }
}
