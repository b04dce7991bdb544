/*
 * A serializable mirror of the SDK's ConfigParameters in which every field is optional; toJava
 * builds a fresh ConfigParameters and calls the setter only for fields that hold a value, so
 * missing fields keep whatever the SDK constructor set.
 */
package com.alranix.barsy.softpos

import com.renvilix.app2app.sdk.config.ConfigParameters
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name is ConfigParameters rather than this class's own name.
 */
@Serializable
@SerialName("ConfigParameters")
class ConfigParametersSurrogate(
    val tipScreenEnabled: Boolean? = null,
    val userPhotoEnabled: Boolean? = null,
    val drawerMenuEnabled: Boolean? = null,
    val voidButtonEnabled: Boolean? = null,
    val historyButtonEnabled: Boolean? = null,
    val refundButtonEnabled: Boolean? = null,
    val salesButtonEnabled: Boolean? = null,
    val settingsButtonEnabled: Boolean? = null,
    val settlementButtonEnabled: Boolean? = null,
    val timeOut: Int? = null,
) {
    // Only the values that were actually set are copied over; the rest keep the library's defaults.
    fun toJava(): ConfigParameters = ConfigParameters().also { p ->
        tipScreenEnabled?.let(p::setTipScreenEnabled)
        // A null here means the key was absent or held null when decoding, and in both cases the
        // setter is skipped.
        userPhotoEnabled?.let(p::setUserPhotoEnabled)
        drawerMenuEnabled?.let(p::setDrawerMenuEnabled)
        voidButtonEnabled?.let(p::setVoidButtonEnabled)
        historyButtonEnabled?.let(p::setHistoryButtonEnabled)
        refundButtonEnabled?.let(p::setRefundButtonEnabled)
        salesButtonEnabled?.let(p::setSalesButtonEnabled)
        settingsButtonEnabled?.let(p::setSettingsButtonEnabled)
        settlementButtonEnabled?.let(p::setSettlementButtonEnabled)
        // The timeout goes to the setter unchanged, with no range check on zero or negative
        // values.
        timeOut?.let(p::setTimeOut)
    }
}
