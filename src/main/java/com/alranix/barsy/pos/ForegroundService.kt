/*
 * Keeps a WebSocket to the server open from a foreground service and turns some of the server's
 * messages into high-priority notifications. A bound client talks to the service through a
 * Messenger. The client's messages either forward raw JSON to the socket or merge new ident values
 * into the shared ident object, and that object is encoded into the socket URL's query.
 * onStartCommand derives the socket URL from the home-page extra and opens a new socket only when
 * that URL changes. Listener callbacks track the connection state and queue retries every three
 * seconds until a socket opens or the service stops.
 */
package com.alranix.barsy.pos

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.provider.Settings
import android.util.Log
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import java.util.UUID

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString

/**
 * Serves as the Handler.Callback of its own receiving Messenger, so client messages arrive in
 * handleMessage.
 */
class ForegroundService : Service(), Handler.Callback {

    companion object {
        private const val TAG = "ForegroundService"

        private const val FGS_NOTIFICATION_CHANNEL = "FGS"
        private const val MESSAGE_NOTIFICATION_CHANNEL = "MESSAGE"
        private const val FGS_NOTIFICATION_ID = 100

        /** Messenger message type */
        const val MSG_SERVICE_CONNECTED = 1
        /**
         * The MSG_* values are the Message.what codes a bound client sends.
         */
        const val MSG_SERVICE_DISCONNECT = 2
        const val MSG_SEND_TO_SOCKET = 3
        const val MSG_SET_SOCKET_IDENT = 4

        /** Starting intent extras key */
        const val EXTRA_HOME_PAGE = "extra_home_page"

        /**
         * Used both as the first delay and as the gap between successive retries.
         */
        private const val RECONNECT_DELAY_MS = 3000L
        /**
         * Held in the companion, so the merged ident is shared by every instance in the process
         * and outlives a destroyed service until the process ends.
         */
        private var socketIdentData: JsonObject? = null
    }

    /**
     * Unknown keys are ignored, so a sendMessage object carrying extra fields still decodes.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private lateinit var notificationManager: NotificationManager
    private lateinit var receiver: Messenger

    private var sender: Messenger? = null

    private val wsClient = OkHttpClient()
    private var webSocket: WebSocket? = null
    private var wsRequest: Request? = null
    private val reconnectHandler = Handler(Looper.getMainLooper())
    private var socketUid: String? = null
    private var lastHomePageUrl: String? = null
    /**
     * Set only when onStartCommand opens a socket, and cleared when the service stops or is
     * destroyed, so no retry is queued before the first socket.
     */
    private var shouldReconnect = false
    /**
     * Guards against queueing a second retry while one is already pending.
     */
    private var reconnectScheduled = false
    /**
     * Set by onOpen and cleared on close, failure or stop; a pending retry that finds it true does
     * nothing.
     */
    private var isSocketConnected = false


    override fun onCreate() {
        super.onCreate()
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // onCreate runs on the main thread, so myLooper is non-null and handleMessage runs on the
        // main thread.
        receiver = Messenger(Handler(Looper.myLooper()!!, this))

        createNotificationChannel()
        // Seeds the ident before onStartCommand first builds the socket URL, so the URL always
        // carries at least uid and interface.
        getOrCreateSocketIdentObject()
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy")
        // Cleared before close so the resulting onClosed callback cannot queue a reconnect.
        shouldReconnect = false
        cancelReconnect()
        webSocket?.close(1000, null)
    }

    /**
     * Binding connection
     */
    override fun onBind(intent: Intent?): IBinder {
        return receiver.binder
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand")
        // A null intent means there is no home page to connect to, so the service stops itself.
        if (intent == null) {
            stopSelf()
            return START_REDELIVER_INTENT
        }
        val homePageUrl = intent.getStringExtra(EXTRA_HOME_PAGE)
        if (homePageUrl != lastHomePageUrl) {
            lastHomePageUrl = homePageUrl
        }
        val socketUrl = buildSocketUrl(homePageUrl)
        // A Request keeps its URL with http/https in place of ws/wss, so both sides are compared
        // in that form.
        val socketRequest = socketUrl?.let { Request.Builder().url(it).build() }

        // When the URL is unchanged, the current socket and any retries are left as they are.
        if (socketRequest != null && socketRequest.url != wsRequest?.url) {
            shouldReconnect = true
            wsRequest = socketRequest
            // The old socket is closed before the field is replaced. Its later onClosed then fails
            // the identity check in the listener and schedules nothing.
            webSocket?.close(1000, null)
            webSocket = wsClient.newWebSocket(wsRequest!!, webSocketListener)
        } else if (socketUrl == null) {
            Log.w(TAG, "Socket URL is empty or invalid")
        }

        val launchIntent = applicationContext.packageManager.getLaunchIntentForPackage("com.alranix.barsy.pos")
        // With the same request code and launch intent, the system hands back the same
        // PendingIntent each time.
        val pendingIntent = PendingIntent.getActivity(applicationContext, 100, launchIntent,
            PendingIntent.FLAG_IMMUTABLE)

        val notification: Notification = baseNotificationBuilder(FGS_NOTIFICATION_CHANNEL, pendingIntent)
            .setContentTitle(getText(R.string.app_name).toString() + " [1.55]")
            .setContentText("Barsy \uD83D\uDD14 ON!")
            .setAutoCancel(false)
            .setSilent(true)
            .setShowWhen(false)
            .build()

        // Called on every start command, so the ongoing notification is posted again each time.
        startForeground(FGS_NOTIFICATION_ID, notification)
        return START_REDELIVER_INTENT
    }

    /**
     * Creates notification channels for FGS and message notifications
     */
    private fun createNotificationChannel() {
        // Service/foreground channel
        val fgsChannel = NotificationChannel(
            FGS_NOTIFICATION_CHANNEL,
            getString(R.string.notification_channel_foreground),
            NotificationManager.IMPORTANCE_LOW
        )
        fgsChannel.enableVibration(false)
        fgsChannel.setSound(null, null)

        // Dedicated channel for incoming messages with vibration
        val msgChannel = NotificationChannel(
            MESSAGE_NOTIFICATION_CHANNEL,
            getString(R.string.notification_channel_messages),
            NotificationManager.IMPORTANCE_HIGH
        )
        msgChannel.enableVibration(true)
        // The timings are in milliseconds: 0 delay, then buzzes of 300, 300 and 500 with 150 ms
        // pauses between them.
        msgChannel.vibrationPattern = longArrayOf(0, 300, 150, 300, 150, 500)

        // Set default notification sound with proper attributes
        msgChannel.setSound(
            Settings.System.DEFAULT_NOTIFICATION_URI,
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        )

        notificationManager.createNotificationChannel(fgsChannel)
        notificationManager.createNotificationChannel(msgChannel)
    }

    private fun showNotification(msg: String, title: String = getString(R.string.app_name)) {
        val launchIntent = applicationContext.packageManager.getLaunchIntentForPackage("com.alranix.barsy.pos")
        val pendingIntent = PendingIntent.getActivity(applicationContext, 100, launchIntent,
            PendingIntent.FLAG_IMMUTABLE)

        val notification: Notification = baseNotificationBuilder(MESSAGE_NOTIFICATION_CHANNEL, pendingIntent)
            .setContentTitle(title)
            .setContentText(msg)
            .setAutoCancel(true)
            .setSilent(false) // noisy so it always alerts
            .setShowWhen(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        // Using the clock as the id gives each message its own notification instead of replacing
        // the last one. The modulo keeps it in the Int range; for example, 2147483650 % 2147483647
        // gives 3.
        notificationManager.notify((System.currentTimeMillis() % Int.MAX_VALUE).toInt(), notification)
    }

    /**
     * FOREGROUND_SERVICE_IMMEDIATE asks the system to show the foreground notification at once
     * instead of deferring it.
     */
    private fun baseNotificationBuilder(channelId: String, pendingIntent: PendingIntent?): NotificationCompat.Builder {
        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(ContextCompat.getColor(this, R.color.background))
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)

        pendingIntent?.let { builder.setContentIntent(it) }
        return builder
    }

    private fun handleIncomingMessage(text: String) {
        // Text that is not JSON is dropped without a reply, even if it would have carried a _usk
        // key.
        val parsed = runCatching { json.parseToJsonElement(text) }.getOrNull() ?: return
        val root = parsed as? JsonObject ?: run {
            Log.d(TAG, "Unsupported query $text")
            return
        }

        val usk = root["_usk"]
        val rawData = root["_data"]
        // Without a _data envelope, the whole root object is treated as the request.
        val data = (rawData ?: root) as? JsonObject
        val responseData = if (data != null) {
            handleIncomingDataObject(data, text)
        } else {
            Log.d(TAG, "Unsupported query ${rawData ?: root}")
            null
        }

        // A reply goes out only for enveloped requests. For example,
        // {"_usk":"k","_data":{"StopWS":true}} gets {"_usk":"k","_data":"1"}. An unsupported
        // request gets the string "null" under its key.
        if (usk != null && rawData != null) {
            val payload = buildJsonObject {
                put("_usk", usk)
                put("_data", JsonPrimitive(responseData ?: "null"))
            }
            sendToSocket(payload.toString())
        }
    }

    private fun handleIncomingDataObject(data: JsonObject, rawText: String): String? {
        return when {
            "sendMessage" in data -> {
                // Decoding fails when sendMessage lacks a string message field; the request is
                // then logged and gets no "1".
                val serverMessage = runCatching { json.decodeFromJsonElement<ServerMessage>(data) }.getOrNull()
                if (serverMessage != null) {
                    showNotification(serverMessage.sendMessage.message, serverMessage.sendMessage.title ?: getString(R.string.app_name))
                    "1"
                } else {
                    Log.d(TAG, "Unsupported query $rawText")
                    null
                }
            }

            "StopWS" in data -> {
                // Posted, so a keyed request's reply goes out before the socket is closed.
                Handler(Looper.getMainLooper()).post { stopForegroundService() }
                "1"
            }

            else -> {
                Log.d(TAG, "Unsupported query $rawText")
                null
            }
        }
    }

    /**
     * Only message is required; title falls back to the app name when shown.
     */
    @Serializable
    data class SendMessage(
        val message: String,
        val title: String? = null,
        val sound: String? = null,
        val path: String? = null,
    )

    @Serializable
    data class ServerMessage(
        val sendMessage: SendMessage,
    )


    /**
     * Clearing shouldReconnect and setting webSocket to null first means the closing socket's
     * callback is ignored and queues no retry.
     */
    private fun stopForegroundService() {
        shouldReconnect = false
        cancelReconnect()
        isSocketConnected = false
        webSocket?.close(1000, null)
        webSocket = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun handleMessage(msg: Message): Boolean {

        when (msg.what){
            MSG_SERVICE_CONNECTED -> {
                // save the client's reply messenger
                sender = msg.replyTo
                Log.d(TAG, "SERVICE_CONNECTED")
            }
            MSG_SERVICE_DISCONNECT -> {
                Log.d(TAG, "SERVICE_DISCONNECT")
            }
            MSG_SEND_TO_SOCKET -> {
                val payload = msg.obj as? String
                if (!payload.isNullOrBlank()) {
                    sendToSocket(payload)
                } else {
                    Log.w(TAG, "sendToSocket: payload is empty")
                }
            }

            MSG_SET_SOCKET_IDENT -> {
                val payload = msg.obj as? String
                if (!payload.isNullOrBlank()) {
                    setSocketIdent(payload)
                } else {
                    Log.w(TAG, "setSocketIdent: payload is empty")
                }
            }

            else -> {
                // Any other code is shown as a toast of its obj; a null obj shows the text "null".
                Toast.makeText(applicationContext, msg.obj?.toString(), Toast.LENGTH_SHORT).show()
            }
        }

        // Every handled message, whatever its code, is answered to the client with what = 100.
        sendMessage("Message Sent from Bound Forground Service to UI")
        // Returning true marks the message as handled by this callback.
        return true
    }

    private fun scheduleReconnect() {
        // Needs an active connection request; otherwise nothing is queued.
        if (reconnectScheduled || !shouldReconnect || wsRequest == null) return
        reconnectScheduled = true
        reconnectHandler.postDelayed({
            reconnectScheduled = false
            if (!shouldReconnect || isSocketConnected) return@postDelayed
            Log.d(TAG, "Attempting to reconnect...")
            // Each attempt queues the next one at once. If onOpen arrives within 3000 ms,
            // cancelReconnect removes it; otherwise another socket is opened, so retries repeat
            // every 3 s until one opens.
            // An attempt still pending from the last round is cancelled, so it cannot open later.
            webSocket?.cancel()
            webSocket = wsClient.newWebSocket(wsRequest!!, webSocketListener)
            scheduleReconnect()
        }, RECONNECT_DELAY_MS)
    }

    private fun cancelReconnect() {
        // reconnectHandler is used only for retries, so clearing all of its callbacks removes only
        // pending retries and not the StopWS post, which uses a separate Handler.
        reconnectHandler.removeCallbacksAndMessages(null)
        reconnectScheduled = false
    }

    private fun buildSocketUrl(homePageUrl: String?): String? {
        if (homePageUrl.isNullOrBlank()) return null
        val httpUrl = homePageUrl.toHttpUrlOrNull() ?: return null
        val scheme = httpUrl.scheme
        // The URL is rebuilt in http form and its scheme swapped at the end. For example, an https
        // home page gives a wss URL on the same host, with the fixed proxy path and no old query
        // or fragment.
        val httpScheme = when (scheme) {
            "ws" -> "http"
            "wss" -> "https"
            else -> scheme
        }
        val wsScheme = if (httpScheme == "https") "wss" else "ws"
        val urlBuilder = httpUrl.newBuilder()
            .scheme(httpScheme)
            .encodedPath("/barsywsproxy/common_proxy")
            .query(null)

        getOrCreateSocketIdentObject().forEach { (key, value) ->
            if (value is JsonNull) return@forEach
            // Each ident becomes a query parameter named idents[key], for example idents[uid] and
            // idents[interface].
            urlBuilder.addQueryParameter("idents[$key]", jsonElementToQueryValue(value))
        }
        return urlBuilder
            .fragment(null)
            .build()
            .toString()
            .replaceFirst("$httpScheme://", "$wsScheme://")
    }

    private fun getOrCreateSocketUid(): String {
        // The uid lives on the instance, but once it is stored in the shared ident object, later
        // instances keep the earlier value.
        socketUid?.let { return it }
        val newId = UUID.randomUUID().toString()
        socketUid = newId
        return newId
    }

    private fun sendMessage(message: String) {
        try {
            // A null sender makes this a no-op because of the safe call.
            sender?.send(Message.obtain(null, 100, message))
        } catch (e: RemoteException) {
            e.printStackTrace()
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
    }

    private fun sendMessage(message: Message) {
        try {
            sender?.send(message)
        } catch (e: RemoteException) {
            e.printStackTrace()
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
    }
    private fun sendToSocket(payloadJson: String) {
        val socket = webSocket
        if (socket == null) {
            Log.w(TAG, "sendToSocket: no active WebSocket")
            return
        }
        // send returns false when OkHttp does not enqueue the text; the payload is then dropped
        // and not retried.
        if (!socket.send(payloadJson)) {
            Log.w(TAG, "sendToSocket: send failed")
        }
    }

    private val webSocketListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            Log.d(TAG, "Connection opened")
            // Also clears any queued retry, so the 3 s cycle ends with the first socket that
            // opens.
            isSocketConnected = true
            cancelReconnect()
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            Log.d(TAG, "Connection closed: $code - $reason")
            // The close or failure of a socket that has since been replaced changes nothing.
            if (webSocket !== this@ForegroundService.webSocket) return
            isSocketConnected = false
            scheduleReconnect()
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            Log.d(TAG, "WS Receive data: : $text")
            handleIncomingMessage(text)
        }
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            // Binary frames are only logged and never handled.
            Log.d(TAG, "Receiving bytes : $bytes")
        }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            Log.d(TAG, "Error: ${t.message}")
            if (webSocket !== this@ForegroundService.webSocket) return
            isSocketConnected = false
            scheduleReconnect()
        }
    }

    private fun setSocketIdent(payloadJson: String) {
        val payloadElement = runCatching { json.parseToJsonElement(payloadJson) }.getOrNull()
        if (payloadElement == null) {
            Log.w(TAG, "setSocketIdent: invalid payload")
            return
        }
        val payloadObject = payloadElement as? JsonObject ?: run {
            Log.w(TAG, "setSocketIdent: payload is not an object")
            return
        }

        // The event key is stripped from the stored ident but kept in the ident_change sent to the
        // server. For example, {"event":"x","user":"5"} adds user=5 to the ident and sends the
        // whole object.
        val updateObject = if ("event" in payloadObject) {
            val cleaned = payloadObject.toMutableMap()
            cleaned.remove("event")
            JsonObject(cleaned)
        } else {
            payloadObject
        }

        // Keys from the update overwrite existing ones, including uid and interface when given.
        val mergedIdent = mergeSocketIdent(updateObject)
        socketIdentData = mergedIdent

        val identChange = buildJsonObject {
            put("ident_change", payloadObject)
        }
        // Sent on the current socket, which keeps its old URL.
        sendToSocket(identChange.toString())

        val newUrl = buildSocketUrl(lastHomePageUrl)
        if (newUrl != null) {
            // Only wsRequest changes, so the new idents reach the URL on the next reconnect. A
            // later start with the same home page builds this same URL and does not reopen the
            // socket.
            wsRequest = Request.Builder().url(newUrl).build()
        }
    }
    private fun getOrCreateSocketIdentObject(): JsonObject {
        socketIdentData?.let { return it }

        return createInitialSocketIdentObject().also {
            socketIdentData = it
        }
    }

    private fun createInitialSocketIdentObject(): JsonObject =
        JsonObject(
            mapOf(
                "uid" to JsonPrimitive(getOrCreateSocketUid()),
                "interface" to JsonPrimitive("BARSY_POS_WS")
            )
        )

    private fun mergeSocketIdent(update: JsonObject): JsonObject {
        val merged = getOrCreateSocketIdentObject().toMutableMap()
        // Later keys win; existing keys not in the update are kept.
        update.forEach { (k, v) -> merged[k] = v }
        return JsonObject(merged)
    }

    private fun jsonElementToQueryValue(element: JsonElement): String {
        // Primitives give their unquoted content, so the string "5" and the number 5 both become
        // 5. Objects and arrays are sent as JSON text.
        if (element is JsonPrimitive) return element.content
        Log.w(TAG, "Socket ident value is not primitive: $element")
        return element.toString()
    }
}
