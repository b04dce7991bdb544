package com.alranix.barsy.softpos

import android.content.Context
import android.content.Intent
import android.util.Log
import com.renvilix.app2app.sdk.App2AppReturnType
import com.renvilix.app2app.sdk.App2AppService
import com.renvilix.app2app.sdk.config.App2AppInfo
import com.renvilix.app2app.sdk.listener.App2AppEventListener
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

class Renvilix(ctx: Context, packageName: String) : SoftPosProvider {
    /**
     * Unknown keys in a request make decoding throw instead of being skipped.
     */
    private val json = Json { ignoreUnknownKeys = false }
    private val app2AppService: App2AppService
    private var handler: SoftPosResponseHandler? = null

    init {
        // The payment app package is set on App2AppInfo before the service is created.
        App2AppInfo.setPaymentAppPackageName(packageName)
        app2AppService = App2AppService(ctx)
    }

    override fun getSerialNumber(): String? {
        return null
    }

    override fun setParams(params: Map<String, String>) {

    }

    override fun handleIntentResponse(intent: Intent?): ByteArray? {
        return super.handleIntentResponse(intent)
    }

    override fun handleIntentFailure(
        resultCode: Int,
        intent: Intent?
    ): ByteArray? {
        return super.handleIntentFailure(resultCode, intent)
    }

    override fun setHandler(handler: SoftPosResponseHandler?) {
        this.handler = handler
    }

    override fun handleRequest(req: ByteArray) {

        // Each response is framed as STX (0x02) + JSON + ETX (0x03)
        val eventListener: App2AppEventListener = object : App2AppEventListener {
            override fun onError(e: App2AppReturnType) {
                val rsp = RenvilixResponse(error = App2AppReturnTypeSurrogate(e.desc, e.code))

                val buf = json.encodeToString(rsp)
                Log.d(TAG, buf)

                // With no handler set, the frame is dropped.
                handler?.dataReceived(byteArrayOf(2) + buf.toByteArray() + byteArrayOf(3))

            }

            override fun onInfo(info: App2AppReturnType) {
                val rsp = RenvilixResponse(info = App2AppReturnTypeSurrogate(info.desc, info.code))
                val buf = json.encodeToString(rsp)
                Log.d(TAG, buf)

                handler?.dataReceived(byteArrayOf(2) + buf.toByteArray() + byteArrayOf(3))
            }

            override fun onSuccess(d: String) {
                // The payload is kept as raw JSON; a non-JSON string throws inside this callback.
                val rsp = RenvilixResponse(success = Json.decodeFromString<JsonElement?>(d))
                val buf = json.encodeToString(rsp)
                Log.d(TAG, buf)

                handler?.dataReceived(byteArrayOf(2) + buf.toByteArray() + byteArrayOf(3))
            }
        }

        // Malformed JSON or unknown keys throw here, and the exception reaches the caller.
        val r = json.decodeFromString<App2AppCommandRequest>(String(req))
        // Only the first non-null command in this order runs; if none is set, nothing is sent and
        // no response arrives.
        if (r.onlyRegister != null) {
            app2AppService.getOnlyRegister(r.onlyRegister?.toJava(), eventListener)
            return
        }

        if (r.payment != null) {
            app2AppService.getPayment(r.payment?.toJava(), eventListener)
            return
        }

        if (r.lastTxn != null) {
            app2AppService.getLastTxn(r.lastTxn?.toJava(), eventListener)
            return
        }

        if (r.gotoList != null) {
            app2AppService.gotoList(r.gotoList?.toJava(), eventListener)
            return
        }

        if (r.gotoManuelSettlement != null) {
            app2AppService.gotoManuelSettlement(r.gotoManuelSettlement?.toJava(), eventListener);
            return
        }
    }

    companion object {
        private val TAG = Renvilix::class.java.name
    }
}
