/*
 * A serializable mirror of the SDK's RegisterParameters, using the same serial name. toJava copies
 * the three strings into a new SDK instance, so JSON can be decoded here and then handed to the
 * SDK.
 */
package com.alranix.barsy.softpos

import com.renvilix.app2app.sdk.config.RegisterParameters
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("RegisterParameters")
@Serializable
class RegisterParametersSurrogate (
    val merchantId: String,
    val terminalId: String,
    val activationCode: String
) {
    fun toJava(): RegisterParameters {
        val params = RegisterParameters()
        params.merchantId = this.merchantId
        params.terminalId = this.terminalId
        params.activationCode = this.activationCode
        return params
    }
}
