/*
 * Bridges a byte-array command to the App2App payment service. handleRequest parses the bytes as a
 * JSON App2AppCommandRequest and hands the first operation it finds to App2AppService. Each
 * listener callback wraps its result in a RenvilixResponse and passes the framed JSON to the
 * handler given through setHandler.
 */
package com.alranix.barsy.softpos

import android.content.Context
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
     * Unknown keys in an incoming command make decoding throw instead of being skipped.
     */
    private val json = Json { ignoreUnknownKeys = false }
    private val app2AppService: App2AppService
    /**
     * The callbacks read this when they fire; while it is null, results are dropped.
     */
    private var handler: SoftPosResponseHandler? = null

    init {
        App2AppInfo.setPaymentAppPackageName(packageName)
        app2AppService = App2AppService(ctx)
    }

    override fun getSerialNumber(): String? {
        return null
    }

    override fun setParams(params: Map<String, String>) {

    }

    override fun setHandler(handler: SoftPosResponseHandler?) {
        this.handler = handler
    }

    override fun handleRequest(req: ByteArray) {

        // Each response is framed as STX (0x02) + JSON + ETX (0x03)
        val eventListener: App2AppEventListener = object : App2AppEventListener {
            override fun onError(errorMessage: App2AppReturnType) {
                // Only error is set, and Json leaves out null defaults by default, so the output
                // holds just an error key.
                val rsp = RenvilixResponse(error = App2AppReturnTypeSurrogate(errorMessage.desc, errorMessage.code))

                val buf = json.encodeToString(rsp)
                Log.d(TAG, buf)

                handler?.dataReceived(byteArrayOf(2) + buf.toByteArray() + byteArrayOf(3))

            }

            override fun onInfo(info: App2AppReturnType) {
                val rsp = RenvilixResponse(info = App2AppReturnTypeSurrogate(info.desc, info.code))
                val buf = json.encodeToString(rsp)
                Log.d(TAG, buf)

                handler?.dataReceived(byteArrayOf(2) + buf.toByteArray() + byteArrayOf(3))
            }

            override fun onSuccess(jsonData: String) {
                // The payload is parsed into a JsonElement so it nests as JSON rather than as a
                // quoted string; malformed text throws inside the callback.
                val rsp = RenvilixResponse(success = Json.decodeFromString<JsonElement?>(jsonData))
                val buf = json.encodeToString(rsp)
                Log.d(TAG, buf)

                handler?.dataReceived(byteArrayOf(2) + buf.toByteArray() + byteArrayOf(3))
            }
        }

        // Operations are checked in the order below, and only the first non-null one runs; a
        // request with both payment and lastTxn starts only a payment. With none set, no service
        // call is made and no callback fires.
        val command = json.decodeFromString<App2AppCommandRequest>(String(req))
        if (command.onlyRegister != null) {
            app2AppService.getOnlyRegister(command.onlyRegister?.toJava(), eventListener)
            return
        }

        if (command.payment != null) {
            app2AppService.getPayment(command.payment?.toJava(), eventListener)
            return
        }

        if (command.lastTxn != null) {
            app2AppService.getLastTxn(command.lastTxn?.toJava(), eventListener)
            return
        }

        if (command.gotoList != null) {
            app2AppService.gotoList(command.gotoList?.toJava(), eventListener)
            return
        }

        if (command.gotoManuelSettlement != null) {
            app2AppService.gotoManuelSettlement(command.gotoManuelSettlement?.toJava(), eventListener);
            return
        }
    }

    companion object {
        private val TAG = Renvilix::class.java.name
    }
}
