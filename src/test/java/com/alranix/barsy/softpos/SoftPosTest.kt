package com.alranix.barsy.softpos

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Base64
import com.alranix.barsy.host.PaymentApps
import com.alranix.barsy.host.PosHost
import com.alranix.barsy.pos.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The SoftPOS payment apps and their deep-link replies, as the page reaches them through `devices`. */
@RunWith(RobolectricTestRunner::class)
class SoftPosTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var host: PosHost
    private lateinit var listed: List<String>

    @Before
    fun start() {
        // install must run before PosHost so the device listing sees the apps.
        PaymentApps.install(app)
        host = PosHost()
        // The page's handlers: attach 1, detach 2, data 3, status 4.
        host.call("devices", "setEventHandlers", 1, 2, 3, 4)
        // Ids of the attached devices, read once per test.
        listed = host.call("devices", "getAttachedDevices")["value"].asJsonArray.map { it.asJsonObject["id"].asString }
    }

    /**
     * A device id is embedded:softpos/ followed by the package or link scheme; connect returns
     * that id.
     */
    private fun connect(pkg: String) = "embedded:softpos/$pkg".also {
        host.call("devices", "connectDevice", it, emptyMap<String, String>())
    }

    private fun send(id: String, request: String) =
        host.call("devices", "sendData", id, Base64.encodeToString(request.toByteArray(), Base64.NO_WRAP))

    /** The data the page got through onDataReceived (binding 3) for [id], decoded. */
    private fun received(id: String): List<String> =
        host.boundCalls(3).filter { it[0].asString == id }.map { String(Base64.decode(it[1].asString, Base64.DEFAULT)) }

    @Test
    fun installedAppsAreListedAsEmbeddedSoftPosDevices() {
        // The DSK package is installed but never listed.
        val expected = PaymentApps.PHOS + listOf("vivapayclient", "myposapi", PaymentApps.DAISY)
        assertTrue(listed.toString(), listed.containsAll(expected.map { "embedded:softpos/$it" }))
        assertTrue(listed.none { it.endsWith(PaymentApps.DSK) })
    }

    @Test
    fun phosAppTakesTheRequestAndItsResultReachesThePage() {
        val id = connect("bg.borica.bpos")
        val request = """{"operation":"sale","amount":"12.50"}"""
        send(id, request)
        val started = PaymentApps.answer(host.activity)!!
        host.idle()
        // The app is started with <package>.SOFTPOS, carrying the request JSON as the
        // CONFIGURATION extra and the package under the app's own SOFTPOS extra. The page gets the
        // request text back as data.
        assertEquals("bg.borica.bpos.SOFTPOS", started.action)
        assertEquals(request, started.getStringExtra("bg.borica.bpos.CONFIGURATION"))
        assertEquals("bg.borica.bpos", started.getStringExtra("com.alranix.barsy.pos.SOFTPOS"))
        assertEquals(listOf(request), received(id))

        // Another Phos app answers with single extras instead of <package>.RESULT, then cancels.
        val other = connect("cloud.phos.bgpostbank")
        send(other, "{}")
        // Started activities are drained until the second app's SOFTPOS action appears.
        val next = generateSequence { shadowOf(host.activity).nextStartedActivityForResult }.first {
            it.intent.action == "cloud.phos.bgpostbank.SOFTPOS"
        }
        // This app answers with single extras. The page gets them as JSON with the other three
        // keys null, and the cancelled second request adds nothing to either device.
        shadowOf(host.activity).receiveResult(next.intent, Activity.RESULT_OK,
            Intent().putExtra("RESULT_KEY", true).putExtra("TRANSACTION_KEY", "T-1"))
        send(other, "{}")
        PaymentApps.answer(host.activity, Activity.RESULT_CANCELED)
        host.idle()
        assertEquals(listOf("""{"RESULT_KEY":true,"TRANSACTION_KEY":"T-1","CARD_TYPE_KEY":null,""" +
            """"ACTION_CODE_KEY":null,"TRANSACTION_RESULT_DATA":null}"""), received(other))
        assertEquals(listOf(request), received(id))
    }

    @Test
    fun daisyBridgeTakesTheRequestAndAnswersWithAFramedResultOrFailure() {
        val id = connect(PaymentApps.DAISY)
        val request = """{"amount":1250,"currency":"BGN"}"""
        send(id, request)
        val started = PaymentApps.answer(host.activity)!!
        // The bridge is started with RUN at its MainActivity, with the request in
        // TRANSACTION_DATA.
        assertEquals("android.intent.action.RUN", started.action)
        assertEquals("${PaymentApps.DAISY}.MainActivity", started.component!!.className)
        assertEquals(request, started.getStringExtra("TRANSACTION_DATA"))

        send(id, request)
        PaymentApps.answer(host.activity, Activity.RESULT_CANCELED)
        host.idle()
        val (approved, cancelled) = received(id)
        assertEquals("\u0002$request\u0003", approved)
        assertEquals("\u0002{\"status\":\"FAILED\",\"error_code\":-1,\"message\":" +
            "\"The payment bridge returned no result (resultCode=0)\"}\u0003", cancelled)
    }

    @Test
    fun linkAppsOpenTheirLinkAndAnswerThroughTheDeepLink() {
        // Both link apps follow one pattern and differ only in scheme, link base and the key for
        // the app id.
        for ((scheme, link, appIdKey) in listOf(Triple("vivapayclient", "vivapayclient://pay/v1", "appId"),
                Triple("myposapi", "myposapi://glass/1.0", "app_id"))) {
            val id = connect(scheme)
            send(id, "amount=1250&currency=975")
            val opened = shadowOf(app).peekNextStartedActivity()
            assertEquals("$link?amount=1250&currency=975&callback=barsypos%3A%2F%2Fsoftpos%2F$scheme" +
                "&$appIdKey=com.alranix.barsy.pos", opened.dataString)
            assertEquals(Intent.ACTION_VIEW, opened.action)
            // The reply link drops callback but keeps the other parameters, and that query reaches
            // the page as the data.
            val reply = PaymentApps.answerLink(app)!!
            assertEquals("barsypos://softpos/$scheme?amount=1250&currency=975&$appIdKey=com.alranix.barsy.pos",
                reply.dataString)
            // The reply link is one MainActivity takes (barsypos://softpos/...), and it comes in as a new intent.
            assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(reply, 0)!!.activityInfo.name)
            host.controller.newIntent(reply)
            host.idle()
            assertEquals(listOf("amount=1250&currency=975&$appIdKey=com.alranix.barsy.pos"), received(id))

            // A request with its own callback opens nothing; a link with no query is not data.
            send(id, "amount=1&callback=x")
            assertNull(PaymentApps.answerLink(app))
            host.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("barsypos://softpos/$scheme")))
            host.idle()
            // Still one entry: the bare link delivered nothing.
            assertEquals(1, received(id).size)
        }
    }
}
