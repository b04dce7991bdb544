/*
 * Holds a payment result as one immutable value that kotlinx.serialization can encode and decode.
 * Only status and statusText have no default, so decoding fails when either is missing. Every
 * other field is nullable and defaults to null, so a payload carrying just those two still
 * decodes.
 */
package com.alranix.barsy.embedded

import kotlinx.serialization.Serializable

@Serializable
data class MyPosSmartPaymentResult(
    val status: Int,
    val statusText: String,
    val signatureRequired: Boolean? = null,
    val updatePending: Boolean? = null,
    val motoPassword: String? = null,
    val enableVisaSensory: Boolean? = null,
    val printCustomerReceipt: Int? = null,
    val printMerchantReceipt: Int? = null,
    val amount: Double? = null,
    val cardQualifier: String? = null,
    val cardholderName: String? = null,
    val referenceNumber: String? = null,
    val foreignTransactionId: String? = null,
    val dateTime: String? = null,
    val enableMastercardSonic: Boolean? = null,
    val AID: String? = null,
    val CVM: String? = null,
    val TID: String? = null,
    val TSI: String? = null,
    val TVR: String? = null,
    val pan: String? = null,
    val rrn: String? = null,
    val applicationName: String? = null,
    val STAN: String? = null,
    val skipConfirmationScreen: Boolean? = null,
    val expiryDate: String? = null,
    val fixedPinpad: Boolean? = null,
    val currency: String? = null,
    val receiptReceiver: String? = null,
    val tipsEnabled: Boolean? = null,
    val cardBrand: String? = null,
    val panHash: String? = null,
    val tipAmount: Double? = null,
    val operatorCode: String? = null,
    val requestCode: Int? = null,
    val cardEntryMode: String? = null,
    val authorizationCode: String? = null,
    val referenceNum: String? = null,
    val responseCode: String? = null,
    val transactionApproved: Boolean? = null,
    val merchantData: String? = null,
    val referenceNumberType: Int? = null
)
