/*
 * Holds a myPOS payment request decoded from JSON and turns it into the SDK's MyPOSPayment. Amount
 * and currency are required. Every other field is nullable and reaches the builder only when it is
 * non-null, so an absent key never sends an explicit value.
 */
package com.alranix.barsy.embedded

import com.mypos.smartsdk.Currency
import com.mypos.smartsdk.MyPOSPayment
import java.util.Locale
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonIgnoreUnknownKeys

/**
 * Unknown JSON keys are ignored instead of failing decoding, and missing optional keys decode to
 * null.
 */
@Serializable
@JsonIgnoreUnknownKeys
internal class MyPosSmartPayment(
    val productAmount: Double,
    val currency: Currency,
    val tippingModeEnabled: Boolean? = null,
    val tipAmount: Double? = null,
    val operatorCode: String? = null,
    val referenceNumber: String? = null,
    val referenceType: Int? = null,
    val foreignTransactionId: String? = null,
    val language: String? = null,
    val printMerchantReceipt: Int? = null,
    val printCustomerReceipt: Int? = null,
    val fixedPinpad: Boolean? = null,
    val giftCardTransaction: Boolean? = null,
    val motoTransaction: Boolean? = null,
    val motoPassword: String? = null,
    val motoPAN: String? = null,
    val motoExpDate: String? = null,
    val mastercardSonicBranding: Boolean? = null,
    val visaSensoryBranding: Boolean? = null,
    val eReceiptReceiver: String? = null,
    val baseColor: Int? = null
) {
    /**
     * Applies each non-null field to a single builder in order, so the order matters where two
     * fields change the same setting.
     */
    fun toJava(): MyPOSPayment {
        val builder = MyPOSPayment.builder().productAmount(productAmount).currency(currency)
        // This runs before the tipAmount step, which calls tippingModeEnabled(true) afterwards.
        tippingModeEnabled?.let { builder.tippingModeEnabled(it) }
        // A tip amount always switches tipping mode on
        tipAmount?.let { builder.tippingModeEnabled(true).tipAmount(it) }
        operatorCode?.let { builder.operatorCode(it) }
        // The reference is passed only when both the number and the type are present; either one
        // alone is dropped without error.
        referenceNumber?.let { reference ->
            referenceType?.let {
                builder.reference(reference, it)
            }
        }
        foreignTransactionId?.let { builder.foreignTransactionId(it) }
        // Reads the value as a language tag such as "en-GB".
        language?.let { builder.language(Locale.forLanguageTag(it)) }
        printMerchantReceipt?.let { builder.printMerchantReceipt(it) }
        printCustomerReceipt?.let { builder.printCustomerReceipt(it) }
        fixedPinpad?.let { builder.fixedPinpad(it) }
        giftCardTransaction?.let { builder.giftCardTransaction(it) }
        motoTransaction?.let { builder.motoTransaction(it) }
        // The MOTO fields are forwarded independently; nothing here checks them against
        // motoTransaction.
        motoPassword?.let { builder.motoPassword(it) }
        motoPAN?.let { builder.motoPAN(it) }
        motoExpDate?.let { builder.motoExpDate(it) }
        mastercardSonicBranding?.let { builder.mastercardSonicBranding(it) }
        visaSensoryBranding?.let { builder.visaSensoryBranding(it) }
        eReceiptReceiver?.let { builder.eReceiptReceiver(it) }
        baseColor?.let { builder.baseColor(it) }
        return builder.build()
    }

}
