// Stand-in for the myPOS terminal's fiscal app: its service takes JSON-RPC 2.0 requests over
// IFiscalAidlInterface and answers ReadFiscalNumbers with the device number; other methods get
// JSON-RPC's "method not found", unreadable text its "parse error".
package com.alranix.barsy.host

import android.content.ComponentName
import android.content.Intent
import com.obmelio.fiscalservicesdk.FiscalService
import com.obmelio.fiscalservicesdk.IFiscalAidlInterface
import org.json.JSONException
import org.json.JSONObject

object MyPosFiscalApp {
    const val PACKAGE = "com.mypos.fiscal"
    var deviceNumber = "MP000001"

    private val service = object : IFiscalAidlInterface.Stub() {
        override fun executeCommand(commandData: String): String {
            val reply = JSONObject().put("jsonrpc", "2.0")
            try {
                val request = JSONObject(commandData)
                reply.put("id", request.opt("id") ?: JSONObject.NULL)
                if (request.optString("method") == "ReadFiscalNumbers") {
                    reply.put("result", JSONObject().put("deviceNumber", deviceNumber))
                } else {
                    reply.put("error", JSONObject().put("code", -32601).put("message", "Method not found"))
                }
            } catch (e: JSONException) {
                reply.put("id", JSONObject.NULL).put("error", JSONObject().put("code", -32700).put("message", "Parse error"))
            }
            return reply.toString()
        }
    }

    /** Installs the app with its service; MyPosEmbeddedFiscal.initialize (App.onCreate) binds it. */
    fun install() {
        val component = ComponentName(PACKAGE, "$PACKAGE.FiscalService")
        OtherApps.installService(Intent(FiscalService.ACTION).setComponent(component), component, service)
    }
}
