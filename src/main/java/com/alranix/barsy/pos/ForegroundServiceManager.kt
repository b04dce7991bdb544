package com.alranix.barsy.pos

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.util.Log

/**
 * The activity's side of ForegroundService: starts and binds it, and talks to it through its
 * Messenger protocol. Messages sent before the bind completes are queued and delivered on connect.
 */
class ForegroundServiceManager(private val context: Context) {
    private var service: Messenger? = null
    private var bound = false
    private val pending = mutableListOf<Message>()

    private val replies = Messenger(Handler(Looper.getMainLooper()) { msg ->
        Log.d(TAG, "service: ${msg.obj}")
        true
    })

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder) {
            val messenger = Messenger(binder)
            val queued = synchronized(this@ForegroundServiceManager) {
                service = messenger
                pending.toList().also { pending.clear() }
            }
            messenger.send(Message.obtain(null, ForegroundService.MSG_SERVICE_CONNECTED).apply { replyTo = replies })
            queued.forEach { messenger.send(it) }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            synchronized(this@ForegroundServiceManager) { service = null }
        }
    }

    /**
     * Starts the service with the home page its socket follows, and binds it once.
     */
    fun startService(homePageUrl: String?) {
        val intent = Intent(context, ForegroundService::class.java)
        context.startForegroundService(Intent(intent).putExtra(ForegroundService.EXTRA_HOME_PAGE, homePageUrl))
        synchronized(this) {
            if (!bound) bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        }
    }

    fun sendToSocket(payloadJson: String) = send(ForegroundService.MSG_SEND_TO_SOCKET, payloadJson)

    fun setSocketIdent(payloadJson: String) = send(ForegroundService.MSG_SET_SOCKET_IDENT, payloadJson)

    /**
     * Says goodbye and unbinds. The started service and its socket stay alive.
     */
    fun disconnectService() {
        synchronized(this) {
            if (!bound) return
            service?.send(Message.obtain(null, ForegroundService.MSG_SERVICE_DISCONNECT))
            bound = false
            service = null
            pending.clear()
        }
        context.unbindService(connection)
    }

    private fun send(what: Int, payload: String) {
        val message = Message.obtain(null, what, payload)
        val messenger = synchronized(this) { service.also { if (it == null) pending.add(message) } }
        messenger?.send(message)
    }

    companion object {
        private const val TAG = "FgsManager"
    }
}
