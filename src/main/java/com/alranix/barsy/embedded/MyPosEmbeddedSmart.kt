/*
 * Connects the host's device-driver interface to the myPOS Smart payment app. writeSync decodes a
 * JSON command and, when it holds a payment, launches a payment intent. The launched activity's
 * result returns through the launcher that probe registers. It is rebuilt from the intent extras
 * into a MyPosSmartPaymentResult and pushed as one framed JSON message to the handler stored by
 * open. The expected order is initialize, then probe once POS info has arrived, then open, then
 * writeSync. probe keeps the instance in the companion so the result callback can reach it.
 */
package com.alranix.barsy.embedded

import android.annotation.SuppressLint
import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.alranix.barsy.api.BarsyManagedDevice
import com.alranix.barsy.api.BarsyManagedDeviceDriver
import com.alranix.barsy.api.BarsyManagedDeviceHandler
import com.alranix.barsy.api.EmbeddedDeviceDriver
import com.alranix.barsy.pos.MainActivity
import com.mypos.smartsdk.MyPOSAPI
import com.mypos.smartsdk.MyPOSIntents
import com.mypos.smartsdk.OnPOSInfoListener
import com.mypos.smartsdk.data.POSInfo
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@SuppressLint("StaticFieldLeak")
class MyPosEmbeddedSmart private constructor(
    private val intentLauncher: ActivityResultLauncher<Intent>,
    override val device: BarsyManagedDevice
) : BarsyManagedDeviceDriver, EmbeddedDeviceDriver {

    /**
     * Set only by open; a result that arrives before open is dropped by the safe call below.
     */
    private var handler: BarsyManagedDeviceHandler? = null
    /**
     * The hasExtra check keeps "absent" apart from "false": a result without "tips_enabled" gives
     * null, not false.
     */
    private fun getOptionalBoolean(intent: Intent?, key: String): Boolean? {
        return if (intent?.hasExtra(key) == true) intent.getBooleanExtra(key, false) else null
    }

    /**
     * The same absent-to-null rule applies here; the 0 default is never returned because hasExtra
     * is checked first.
     */
    private fun getOptionalInt(intent: Intent?, key: String): Int? {
        return if (intent?.hasExtra(key) == true) intent.getIntExtra(key, 0) else null
    }

    private fun getOptionalDouble(intent: Intent?, key: String): Double? {
        return if (intent?.hasExtra(key) == true) intent.getDoubleExtra(key, 0.0) else null
    }

    /**
     * Turns one activity result into the JSON frame sent to the handler. For null data, only
     * status and statusText are passed explicitly.
     */
    private fun handleIntentResponse(data: Intent?) {
        val response = if (data == null) {
            // No result data - report the transaction as canceled
            MyPosSmartPaymentResult(
                status = 1,
                statusText = "TRANSACTION_CANCELED"
            )
        } else {
            // "status" falls back to 3 and "status_text" to an empty string when missing. Every
            // other string extra stays null when absent.
            MyPosSmartPaymentResult(
                status = data.getIntExtra("status", 3),
                statusText = data.getStringExtra("status_text") ?: "",
                signatureRequired = getOptionalBoolean(data, "signature_required"),
                updatePending = getOptionalBoolean(data, "update_pending"),
                motoPassword = data.getStringExtra("moto_password"),
                enableVisaSensory = getOptionalBoolean(data, "enable_visa_sensory"),
                printCustomerReceipt = getOptionalInt(data, "print_customer_receipt"),
                printMerchantReceipt = getOptionalInt(data, "print_merchant_receipt"),
                amount = getOptionalDouble(data, "amount"),
                cardQualifier = data.getStringExtra("card_qualifier"),
                cardholderName = data.getStringExtra("cardholder_name"),
                referenceNumber = data.getStringExtra("reference_number"),
                foreignTransactionId = data.getStringExtra("foreign_transaction_id"),
                dateTime = data.getStringExtra("date_time"),
                enableMastercardSonic = getOptionalBoolean(data, "enable_mastercard_sonic"),
                AID = data.getStringExtra("AID"),
                CVM = data.getStringExtra("CVM"),
                TID = data.getStringExtra("TID"),
                TSI = data.getStringExtra("TSI"),
                TVR = data.getStringExtra("TVR"),
                pan = data.getStringExtra("pan"),
                rrn = data.getStringExtra("rrn"),
                applicationName = data.getStringExtra("application_name"),
                skipConfirmationScreen = getOptionalBoolean(data, "skip_confirmation_screen"),
                fixedPinpad = getOptionalBoolean(data, "fixed_pinpad"),
                currency = data.getStringExtra("currency"),
                receiptReceiver = data.getStringExtra("receipt_receiver"),
                tipsEnabled = getOptionalBoolean(data, "tips_enabled"),
                cardBrand = data.getStringExtra("card_brand"),
                panHash = data.getStringExtra("pan_hash"),
                tipAmount = getOptionalDouble(data, "tip_amount"),
                operatorCode = data.getStringExtra("operator_code"),
                requestCode = getOptionalInt(data, "request_code"),
                cardEntryMode = data.getStringExtra("card_entry_mode"),
                authorizationCode = data.getStringExtra("authorization_code"),
                referenceNum = data.getStringExtra("reference_num"),
                responseCode = data.getStringExtra("response_code"),
                transactionApproved = getOptionalBoolean(data, "transaction_approved"),
                referenceNumberType = getOptionalInt(data, "reference_number_type")
            )
        }
        // Send the result to the handler, framed with STX/ETX
        handler?.let {
            // The device id comes from the companion's driver, which probe sets, not from this
            // instance's own field.
            it.dataReceived(
                driver!!.device.id,
                byteArrayOf(2) +
                        Json.encodeToString(response).toByteArray(Charsets.UTF_8) +
                        byteArrayOf(3)
            )
        }
    }


    /**
     * Results that are not RESULT_OK, or that carry no data, reach the handler as a canceled
     * transaction.
     */
    private fun activityResultHandler(result: ActivityResult) {
        if (result.resultCode == RESULT_OK && result.data != null)
            handleIntentResponse(result.data)
        else
            handleIntentResponse(null)
    }

    /**
     * Only stores the handler; params are ignored, and a second call replaces the earlier handler.
     */
    override fun open(
        handler: BarsyManagedDeviceHandler,
        params: Map<String, String>
    ) {
        // WARNING!!! This assumes that there is only one user
        this.handler = handler
    }

    /**
     * The buffer must hold the UTF-8 JSON of a MyPosSmartCommand, and malformed JSON makes
     * decodeFromString throw. The full buffer length is returned at once, whether or not a payment
     * was launched. The transaction's outcome comes later through activityResultHandler, not
     * through this return value, and timeoutMillis is unused.
     */
    override fun writeSync(buffer: ByteArray, timeoutMillis: Int): Int {
        val request = Json.decodeFromString<MyPosSmartCommand>(String(buffer, Charsets.UTF_8))
        request.payment?.let { payment ->
            // Construct the payment intent
            val paymentIntent = MyPOSIntents.getPaymentIntent(
                payment.toJava(),
                false
            )
            // Launch the intent
            intentLauncher.launch(paymentIntent)
        }
        return buffer.size
    }

    /**
     * Nothing is released, and the stored handler stays in place after close.
     */
    override fun close() {
    }

    /**
     * The payment terminal reports no serial number here, so it is always null.
     */
    override val deviceSerialNumber: String?
        get() = null

    companion object {
        private val TAG: String = MyPosEmbeddedSmart::class.java.name
        /**
         * Holds the single instance that probe creates; the result callback and
         * handleIntentResponse both reach the driver through it.
         */
        private var driver: MyPosEmbeddedSmart? = null

        /**
         * Filled asynchronously by the listener registered in initialize; probe creates a driver
         * only while it is non-null.
         */
        var deviceInfo: POSInfo? = null

        /**
         * When registration throws, the error is only logged at info level. deviceInfo then stays
         * null, and probe registers nothing.
         */
        fun initialize(ctx: Context) {
            try {
                MyPOSAPI.registerPOSInfo(ctx, object : OnPOSInfoListener {
                    override fun onReceive(info: POSInfo?) {
                        deviceInfo = info
                    }
                })
            } catch (e: Exception) {
                Log.i(TAG, "MyPOS Smart unavailable: ${e.message ?: e.toString()}")
            }
        }

        /**
         * Calls registerForActivityResult, which Android requires to happen before the activity
         * reaches the STARTED state. So probe must run early in the activity's lifecycle.
         */
        fun probe(activity: MainActivity, registry: MutableMap<String, EmbeddedDeviceDriver>) {
            if (deviceInfo != null) {
                val device = BarsyManagedDevice.fromEmbeddedDevice(
                    id = "mypos/smart",
                    mName = "MyPOS",
                    pName = "Embedded POS Terminal",
                    pSerial = ""
                )
                val intentLauncher = activity.registerForActivityResult(
                    ActivityResultContracts.StartActivityForResult()
                ) { driver!!.activityResultHandler(it) }
                driver = MyPosEmbeddedSmart(intentLauncher, device)
                // Registers the driver under the fixed id "mypos/smart".
                registry[driver!!.device.id] = driver!!
            }
        }
    }
}
