// Stand-in for the Daisy fiscal app (com.android.fiscalservice.fiscalapp): its Messenger service
// takes a message with a "json" text and replies to replyTo with a "json" text: {"status":"OK",
// "request":<the request>} for a JSON object, {"status":"ERROR","message":...} otherwise.
package com.alranix.barsy.host

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import com.alranix.barsy.embedded.DaisySmart
import org.json.JSONException
import org.json.JSONObject

object DaisyFiscalApp {
    /** Installs the app with its service; DaisySmart finds it when DevicesApiImpl starts. */
    fun install() {
        val service = Messenger(Handler(Looper.getMainLooper()) { msg ->
            val json = msg.data.getString("json") ?: ""
            val reply = try {
                JSONObject().put("status", "OK").put("request", JSONObject(json))
            } catch (e: JSONException) {
                JSONObject().put("status", "ERROR").put("message", e.message)
            }
            msg.replyTo?.send(Message.obtain(null, msg.what).apply {
                data = Bundle().apply { putString("json", reply.toString()) }
            })
            true
        })
        val pkg = DaisySmart.SERVICE_PACKAGE
        OtherApps.installPackage(pkg)
        OtherApps.installService(Intent(DaisySmart.SERVICE_ACTION).setPackage(pkg),
            ComponentName(pkg, "$pkg.FiscalService"), service.binder)
    }
}
