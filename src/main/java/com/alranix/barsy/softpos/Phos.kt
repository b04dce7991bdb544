/*
 * Forwards a request to an external payment app by launching an Android intent, and turns the
 * intent that app returns back into bytes. handleRequest decodes the request bytes as UTF-8 and
 * sends them as the configuration extra. The reply arrives later through the launcher's callback,
 * and the owner of the launcher passes it to handleIntentResponse.
 */
package com.alranix.barsy.softpos

import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import kotlinx.serialization.json.Json

class Phos(private val packageId: String, private val intentLauncher: ActivityResultLauncher<Intent>)
    : SoftPosProvider {
    private val json = Json

    override fun handleRequest(req: ByteArray) {
        startApp2AppIntent(req.toString(Charsets.UTF_8))
    }

    /**
     * data must not be null, because the double-bang throws NullPointerException otherwise. In the
     * JSON fallback, a missing RESULT_KEY becomes false, and each of the four string extras may be
     * null.
     */
    override fun handleIntentResponse(data: Intent?): ByteArray {
        // Pass on the provider's raw result as is when it is present
        data!!.getStringExtra("${packageId}.RESULT")?.let {
            return it.toByteArray(Charsets.UTF_8)
        }

        // Otherwise build a JSON result from the individual extras

        val resultKey = data.getBooleanExtra("RESULT_KEY", false)
        val transactionKey = data.getStringExtra("TRANSACTION_KEY")
        val cardTypeKey = data.getStringExtra("CARD_TYPE_KEY")
        val actionCodeKey = data.getStringExtra("ACTION_CODE_KEY")
        val transactionResultData = data.getStringExtra("TRANSACTION_RESULT_DATA")

        return json.encodeToString(NonOperationResult.serializer(), NonOperationResult(
            resultKey,
            transactionKey,
            cardTypeKey,
            actionCodeKey,
            transactionResultData
        )).toByteArray(Charsets.UTF_8)
    }

    override fun setParams(params: Map<String, String>) {
        // This provider has no parameters
    }

    override fun getSerialNumber(): String? = null

    private fun startApp2AppIntent(config: String) {
        // The action name and the configuration key both carry this instance's package id, so each
        // instance only addresses the app it was built for.
        val intent = Intent("${packageId}.SOFTPOS")
        intent.putExtra("${packageId}.CONFIGURATION", config)
        intent.putExtra("com.alranix.barsy.pos.SOFTPOS", packageId)
        intentLauncher.launch(intent)
    }
}
