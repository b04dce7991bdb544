package com.alranix.barsy.bridge

import com.alranix.barsy.host.DatecsServices
import com.alranix.barsy.host.PosHost
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** WebViewNativeBridge's rules, through the bridge MainActivity builds, as bridge.js calls it. */
@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private lateinit var host: PosHost
    private val bridge = "WebViewNativeBridge"

    @Before
    fun start() {
        host = PosHost()
    }

    /** Waits (bounded) for a script the app evaluates from a background thread. */
    private fun awaitScript(match: (String) -> Boolean): String {
        val end = System.currentTimeMillis() + 5_000
        while (true) {
            host.idle()
            host.scripts.firstOrNull(match)?.let { return it }
            check(System.currentTimeMillis() < end) { "No such script in ${host.scripts}" }
            Thread.sleep(10)
        }
    }

    /** The Answer object of `<bridge>.executeBoundFunction(<binding>,<answer>)`. */
    private fun settled(binding: Long) = awaitScript { it.startsWith("$bridge.executeBoundFunction($binding,") }
        .removePrefix("$bridge.executeBoundFunction($binding,").removeSuffix(")").let { JsonParser.parseString(it).asJsonObject }

    private fun assertError(answer: JsonObject, name: String, code: String) {
        assertTrue(answer["isVoid"].asBoolean)
        val error = answer.getAsJsonObject("error")
        assertEquals(name to code, error["name"].asString to error["code"].asString)
        assertTrue(error.has("message") && error.has("nativeStack"))
    }

    @Test
    fun syncCallsAnswerValueVoidOrError() {
        assertEquals("""{"isVoid":true}""", host.call("host", "unregisterHost").toString())
        assertEquals(setOf("isVoid", "value"), host.call("host", "secureRandomBytes", 4).also {
            assertFalse(it["isVoid"].asBoolean) }.keySet())
        assertError(host.call("host", "cloudEncrypt", "x"), "BridgeError", "HOST_NOT_REGISTERED")
        // An enum given as its JSON name reaches the function (which then wants a card session).
        assertError(host.call("nxp", "readData", 1, 0, 16, "P"), "BridgeError", "NFC_NO_CARD_SESSION")
        listOf("""{"interfaceName":"nope","functionName":"getHostInfo","arguments":[]}""",
            """{"interfaceName":"host","functionName":"nope","arguments":[]}""",
            """{"interfaceName":"host","functionName":"secureRandomBytes","arguments":[]}""",
            """{"interfaceName":"host","functionName":"secureRandomBytes","arguments":[1,2]}""")
            .forEach { assertError(host.call(it), "Error", "UNEXPECTED") }
    }

    @Test
    fun fullPromiseSettlesThroughItsBindingOnce() {
        val answer = host.call("""{"interfaceName":"nxp","functionName":"executeCardSession","arguments":[7],"promiseFunctionBinding":8}""")
        assertEquals("""{"isVoid":true}""", answer.toString())
        assertError(settled(8), "BridgeError", "NFC_NOT_AVAILABLE")
        val scripts = awaitScript { it == "$bridge.removeFunctionBinding(8)" }.let { host.scripts }
        assertTrue("$bridge.removeFunctionBinding(7)" in scripts)
        assertEquals(1, scripts.count { it.startsWith("$bridge.executeBoundFunction(8,") })
        assertTrue(scripts.indexOfFirst { it.startsWith("$bridge.executeBoundFunction(8,") } < scripts.indexOf("$bridge.removeFunctionBinding(8)"))
    }

    @Test
    fun boundFunctionsAreCalledUntilReplaced() {
        assertEquals("""{"isVoid":true}""", host.call("devices", "setEventHandlers", 1, 2, 3, 4).toString())
        // A Map parameter given as a string holding JSON.
        assertEquals("""{"isVoid":true}""", host.call("devices", "connectDevice", "embedded:2", """{"x":"1"}""").toString())
        DatecsServices.pinpadLed(1)
        host.idle()
        assertTrue("""$bridge.executeBoundFunction(4,"embedded:2",{"state":"1"})""" in host.scripts)
        host.call("devices", "setEventHandlers", 5, null, null, null)
        assertTrue((1..4).all { "$bridge.removeFunctionBinding($it)" in host.scripts })
        DatecsServices.pinpadLed(0)
        host.idle()
        assertFalse(host.scripts.any { it.contains("{\"state\":\"0\"}") })
    }

    interface Twice : JSInterface {
        @NativeCall(CallType.FULL_SYNC) fun twice(a: Int)
        @NativeCall(CallType.FULL_SYNC) fun twice(a: String)
    }

    class TwiceImpl : Twice {
        override val name = "twice"
        override val executor = Executors.newSingleThreadExecutor()!!
        override fun twice(a: Int) {}
        override fun twice(a: String) {}
    }

    interface Logic : JSInterface {
        @NativeCall(CallType.FULL_PROMISE) fun run(logic: JSAsyncFunction1<String, Int>): Promise<Int>
    }

    class LogicImpl : Logic {
        override val name = "logic"
        override val executor = Executors.newSingleThreadExecutor()!!
        override fun run(logic: JSAsyncFunction1<String, Int>) = logic.callAndClose("x")
    }

    @Test
    fun addedInterfacesNeedUniqueNamesAndPromisesDecodeTheDeclaredType() {
        assertThrows(IllegalStateException::class.java) { host.bridge.addJSInterface(TwiceImpl()) }
        host.bridge.addJSInterface(LogicImpl())
        fun runLogic(binding: Long, answer: String): JsonObject {
            host.call("""{"interfaceName":"logic","functionName":"run","arguments":[$binding],"promiseFunctionBinding":${binding + 1}}""")
            val async = Regex("""^$bridge\.executeBoundFunctionAsync\($binding,(\d+),"x"\)$""")
            val promiseId = host.scripts.firstNotNullOf { async.find(it) }.groupValues[1].toLong()
            assertTrue("$bridge.removeFunctionBinding($binding)" in host.scripts)
            host.bridge.finishPromise(promiseId, answer)
            return settled(binding + 1)
        }
        assertEquals("""{"isVoid":false,"value":42}""", runLogic(1, """{"isVoid":false,"value":42}""").toString())
        val rejected = runLogic(3, """{"error":{"message":"no","name":"Error","code":"JS_CODE"}}""")
        assertError(rejected, "BridgeError", "JS_CODE")
        assertEquals("no", rejected.getAsJsonObject("error")["message"].asString)
    }
}
