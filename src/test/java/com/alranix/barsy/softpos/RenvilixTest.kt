/*
 * Tests Renvilix, which turns JSON command bytes into one call on App2AppService and relays the
 * payment app's replies to a SoftPosResponseHandler as framed text. The RecordedService shadow
 * replaces App2AppService; its methods only append the call name, request and listener to a shared
 * list, which is cleared before each test. The payment test also plays both sides of the messenger
 * link. A MessengerDispatcher sends the request after the handshake, and a main-looper handler
 * acting as the payment app replies with success, error and info messages.
 */
package com.alranix.barsy.softpos

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import com.alranix.barsy.host.PaymentApps
import com.google.gson.JsonParser
import com.renvilix.app2app.sdk.App2AppReturnType
import com.renvilix.app2app.sdk.App2AppService
import com.renvilix.app2app.sdk.MessageConstants
import com.renvilix.app2app.sdk.MessengerDispatcher
import com.renvilix.app2app.sdk.listener.App2AppEventListener
import com.renvilix.app2app.sdk.request.App2AppRequest
import com.renvilix.app2app.sdk.service.MessengerService
import kotlinx.serialization.SerializationException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The DSK payment app as far as this copy runs it. App2AppService cannot be built here (its hidden class and
 * method names are empty, so its constructor throws and MainActivity.onCreate fails with the DSK
 * app installed; see README), so the provider is made directly and the service's calls are taken
 * by [RecordedService]; the payment app's side of the link is played on MessengerService.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [RenvilixTest.RecordedService::class])
class RenvilixTest {
    @Implements(App2AppService::class)
    class RecordedService {
        @Implementation fun __constructor__(context: Context) {}
        @Implementation fun getOnlyRegister(r: App2AppRequest, l: App2AppEventListener) { calls += Triple("onlyRegister", r, l) }
        @Implementation fun getPayment(r: App2AppRequest, l: App2AppEventListener) { calls += Triple("payment", r, l) }
        @Implementation fun getLastTxn(r: App2AppRequest, l: App2AppEventListener) { calls += Triple("lastTxn", r, l) }
        @Implementation fun gotoList(r: App2AppRequest, l: App2AppEventListener) { calls += Triple("gotoList", r, l) }
        @Implementation fun gotoManuelSettlement(r: App2AppRequest, l: App2AppEventListener) { calls += Triple("settlement", r, l) }

        /**
         * A companion object, so every shadow instance writes to the one list; since the list
         * outlives test instances, clear empties it before each test.
         */
        companion object { val calls = mutableListOf<Triple<String, App2AppRequest, App2AppEventListener>>() }
    }

    /**
     * Each payload given to dataReceived, as a string, in the order it arrived.
     */
    private val frames = mutableListOf<String>()
    /**
     * Built with PaymentApps.DSK and the recording handler, once per test instance.
     */
    private val renvilix = Renvilix(RuntimeEnvironment.getApplication(), PaymentApps.DSK).apply {
        setHandler(object : SoftPosResponseHandler {
            override fun dataReceived(data: ByteArray) { frames += String(data) }
        })
    }

    @Before
    fun clear() = RecordedService.calls.clear()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun paymentRequestReachesThePaymentAppAndItsRepliesComeBackFramed() {
        // The JSON maps onto the request. The missing transactionId stays null, the absent void
        // flag reads false, registerParameters is null and customMessage is an empty map.
        renvilix.handleRequest(("""{"payment":{"paymentParameters":{"amount":"12.50","transactionType":"SALE",""" +
            """"orderId":"42"},"configParameters":{"tipScreenEnabled":true,"timeOut":30}}}""").toByteArray())
        val (kind, request, listener) = RecordedService.calls.single()
        assertEquals("payment", kind)
        with(request.paymentParameters) {
            assertEquals(listOf("12.50", "SALE", "42", null), listOf(amount, transactionType, orderId, transactionId))
        }
        with(request.configParameters) { assertTrue(isTipScreenEnabled); assertFalse(isVoidButtonEnabled); assertEquals(30, timeOut) }
        assertNull(request.registerParameters)
        assertEquals(emptyMap<String, String>(), request.customMessage)

        // What App2AppService does once the payment app is launched, then the app's side: it binds
        // MessengerService, shakes hands, gets the request and replies.
        val dispatcher = MessengerDispatcher(RuntimeEnvironment.getApplication())
        // The listener recorded from Renvilix receives the replies, so they end up in frames.
        dispatcher.setEventListener(listener)
        dispatcher.setHandshakeListener { dispatcher.sendPayment(request) }
        val got = mutableListOf<Message>()
        // Message.obtain copies each message, because the looper recycles the original once the
        // handler returns.
        val paymentApp = Messenger(Handler(Looper.getMainLooper()) { got += Message.obtain(it); true })
        val service = Messenger(Robolectric.buildService(MessengerService::class.java).create().get().onBind(Intent()))
        // The handshake carries replyTo so the service knows where to send; the dispatcher's
        // handshake listener then sends the payment request.
        service.send(Message.obtain(null, MessengerService.MSG_HANDSHAKE).apply { replyTo = paymentApp })
        idle()
        // The payment app receives exactly one message: MSG_REQUEST, with the JSON under
        // REQUEST_KEY typed PAYMENT.
        val sent = got.single()
        assertEquals(MessengerService.MSG_REQUEST, sent.what)
        val json = JsonParser.parseString(sent.data.getString(MessageConstants.REQUEST_KEY)).asJsonObject
        assertEquals("PAYMENT", json["messageType"].asString)
        assertEquals("12.50", json["paymentParameters"].asJsonObject["amount"].asString)

        // Replies go back through the replyTo of the received request.
        sent.replyTo.send(Message.obtain(null, MessengerService.MSG_SUCCESS).apply {
            data = Bundle().apply { putString(MessageConstants.RESPONSE_KEY, """{"approved":true,"rrn":"0001"}""") }
        })
        sent.replyTo.send(Message.obtain(null, MessengerService.MSG_ERROR, 1004, 0))
        sent.replyTo.send(Message.obtain(null, MessengerService.MSG_INFO, 777, 0))
        idle()
        val desc = { code: Int -> App2AppReturnType.fromCode(code).desc }
        assertEquals(listOf("""{"success":{"approved":true,"rrn":"0001"}}""",
            """{"error":{"name":"${desc(1004)}","code":1004}}""",
            """{"info":{"name":"${desc(500)}","code":500}}""").map { "\u0002$it\u0003" }, frames)
    }

    @Test
    fun eachCommandGoesToItsOwnCallFirstSetFirstAndUnknownKeysAreRefused() {
        // Only the first key of an object is used, so payment after onlyRegister is ignored, and
        // {} makes no call.
        listOf("""{"onlyRegister":{"registerParameters":{"merchantId":"M","terminalId":"T","activationCode":"A"}},"payment":{}}""",
            """{"lastTxn":{}}""", """{"gotoList":{"listType":"DAILY"}}""", """{"gotoManuelSettlement":{}}""", "{}")
            .forEach { renvilix.handleRequest(it.toByteArray()) }
        assertEquals(listOf("onlyRegister", "lastTxn", "gotoList", "settlement"), RecordedService.calls.map { it.first })
        assertEquals("A", RecordedService.calls[0].second.registerParameters.activationCode)
        assertEquals("DAILY", RecordedService.calls[2].second.listType)
        // An unknown key throws SerializationException, and none of these commands sends a frame
        // by itself.
        assertThrows(SerializationException::class.java) { renvilix.handleRequest("""{"refund":{}}""".toByteArray()) }
        assertTrue(frames.isEmpty())
    }
}
