package com.alranix.barsy.softpos

import android.content.Intent
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import org.json.JSONObject

/**
 * [SoftPosProvider] over the Daisy soft-pos bridge app. The bridge is started with an explicit intent on
 * its `MainActivity` through [bridgeLauncher]. The `TRANSACTION_DATA` extra carries the request as text;
 * the `TRANSACTION_RESULT` extra of the activity result carries the result JSON, which is handed back
 * framed between STX and ETX bytes.
 *
 * There is no terminal serial number.
 */
class DaisySoftPosBridge(private val bridgeLauncher: ActivityResultLauncher<Intent>) : SoftPosProvider {

    override fun getSerialNumber(): String? = null

    private var handler: SoftPosResponseHandler? = null
    override fun setParams(params: Map<String, String>) { /* nothing to configure */ }
    override fun setHandler(handler: SoftPosResponseHandler?) { this.handler = handler }

    override fun handleRequest(req: ByteArray) {
        // The explicit class name means only the bridge's MainActivity can receive the request.
        val intent = Intent("android.intent.action.RUN").setClassName(PACKAGE, ACTIVITY)
            .putExtra(DATA_KEY, String(req, Charsets.UTF_8))
        // Launching fails when the bridge app is missing. The caller then gets the same framed
        // FAILED shape as a bridge result; with no handler set, the error is only logged.
        try {
            bridgeLauncher.launch(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Can't start the payment bridge", e)
            handler?.dataReceived(frame(error("Can't start the payment bridge: $e")))
        }
    }

    /** Builds the provider's response from the bridge's activity result. */
    override fun handleIntentResponse(data: Intent?): ByteArray =
        frame(data?.getStringExtra(RESULT_KEY) ?: error("No $RESULT_KEY in the bridge response"))

    /** Builds a provider-shaped error response when the bridge returned without a result. */
    override fun handleIntentFailure(resultCode: Int, data: Intent?): ByteArray =
        frame(data?.getStringExtra(RESULT_KEY)
            ?: error("The payment bridge returned no result (resultCode=$resultCode)"))

    /**
     * Inside this class, `error` resolves to this member, not to kotlin.error. So a missing result
     * extra produces a FAILED JSON with error_code -1 instead of throwing. Framed, "{}" becomes
     * the four bytes 02 7B 7D 03.
     */
    private fun error(message: String) =
        JSONObject().put("status", "FAILED").put("error_code", -1).put("message", message).toString()

    // Wraps the JSON between STX (0x02) and ETX (0x03).
    private fun frame(json: String): ByteArray =
        byteArrayOf(2) + json.toByteArray(Charsets.UTF_8) + byteArrayOf(3)

    companion object {
        private val TAG = "DaisySoftPosBridge"
        const val PACKAGE = "com.onlineservices.soft_pos_bridge"
        private const val ACTIVITY = "$PACKAGE.MainActivity"
        private const val DATA_KEY = "TRANSACTION_DATA"
        private const val RESULT_KEY = "TRANSACTION_RESULT"
    }
}
