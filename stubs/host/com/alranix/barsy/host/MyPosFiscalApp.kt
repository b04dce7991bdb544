// Stand-in for the myPOS terminal's fiscal app: its service takes JSON-RPC 2.0 requests over
// IFiscalAidlInterface and answers ReadFiscalNumbers with the device number; other methods get
// JSON-RPC's "method not found", unreadable text its "parse error". [deaths] makes the app die
// during the next commands.
package com.alranix.barsy.host

import android.content.ComponentName
import android.content.Intent
import android.os.DeadObjectException
import com.obmelio.fiscalservicesdk.FiscalService
import com.obmelio.fiscalservicesdk.IFiscalAidlInterface
import org.json.JSONException
import org.json.JSONObject

object MyPosFiscalApp {
    const val PACKAGE = "com.mypos.fiscal"
    var deviceNumber = "MP000001"
    /** How many of the next commands the app's process dies during (the call throws DeadObjectException). */
    @Volatile var deaths = 0

    private val service = object : IFiscalAidlInterface.Stub() {
        override fun executeCommand(commandData: String): String {
            if (deaths > 0) {
                deaths--
                throw DeadObjectException()
            }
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
        deaths = 0
        val component = ComponentName(PACKAGE, "$PACKAGE.FiscalService")
        OtherApps.installService(Intent(FiscalService.ACTION).setComponent(component), component, service)
    }
}
