package com.alranix.barsy.bridge

import com.alranix.barsy.host.PosHost
import com.google.gson.JsonObject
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

    /** The Answer the page's promise callback [binding] got (once). */
    private fun settled(binding: Long): JsonObject {
        host.await("answer of $binding") { host.boundCalls(binding).isNotEmpty() }
        return host.boundCalls(binding).single()[0].asJsonObject
    }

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
        listOf("""{"interfaceName":"nope","functionName":"getHostInfo","arguments":[]}""",
            """{"interfaceName":"host","functionName":"nope","arguments":[]}""",
            """{"interfaceName":"host","functionName":"secureRandomBytes","arguments":[]}""",
            """{"interfaceName":"host","functionName":"secureRandomBytes","arguments":[1,2]}""")
            .forEach { assertError(host.call(it), "Error", "UNEXPECTED") }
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

    open class Base : JSInterface {
        override val name = "base"
        override val executor = Executors.newSingleThreadExecutor()!!
        @NativeCall(CallType.FULL_SYNC) fun ping() = "pong"
    }

    class Derived : Base() {
        override val name = "derived"
    }

    @Test
    fun addedInterfacesNeedUniqueNamesAndPromisesDecodeTheDeclaredType() {
        assertThrows(IllegalStateException::class.java) { host.bridge.addJSInterface(TwiceImpl()) }
        // A call the base class declares is found once, not as a duplicate.
        host.bridge.addJSInterface(Derived())
        assertEquals("\"pong\"", host.call("derived", "ping")["value"].toString())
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
