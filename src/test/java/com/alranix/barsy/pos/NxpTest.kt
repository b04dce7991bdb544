package com.alranix.barsy.pos

import com.alranix.barsy.host.PosHost
import com.google.gson.JsonObject
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.util.Base64
import java.util.concurrent.ThreadPoolExecutor
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NxpTest {
    private val host = PosHost()

    private fun JsonObject.code(): String? = getAsJsonObject("error")?.get("code")?.asString

    /** The page's executeCardSession(logic) with its promise callback; returns the answer the callback gets. */
    private fun cardSession(promiseBinding: Int, logicBinding: Int): JsonObject {
        assertNull(host.call("""{"interfaceName":"nxp","functionName":"executeCardSession",""" +
            """"arguments":[$logicBinding],"promiseFunctionBinding":$promiseBinding}""").get("error"))
        val executor = (host.bridge as MainActivity.POSBridge).nxp.executor as ThreadPoolExecutor
        // The card logic's binding is released inside the session's task, so once it shows, an idle
        // executor means the task (and its clean-up) has ended.
        host.await("end of the card session") {
            "WebViewNativeBridge.removeFunctionBinding($logicBinding)" in host.scripts && executor.activeCount == 0
        }
        // The callback is called once, then its binding is released.
        val settled = host.scripts.indexOfFirst { it.startsWith("WebViewNativeBridge.executeBoundFunction($promiseBinding,") }
        assertTrue(settled >= 0 && settled < host.scripts.indexOf("WebViewNativeBridge.removeFunctionBinding($promiseBinding)"))
        return host.boundCalls(promiseBinding).single()[0].asJsonObject
    }

    @Test
    fun cardSessionIsRefusedAfterTheRefusedLicenceAndHoldsNoSession() {
        listOf(7 to 8, 9 to 10).forEach { (promise, logic) ->
            val answer = cardSession(promise, logic)
            assertEquals("NFC_NOT_AVAILABLE", answer.code())
            assertEquals("BridgeError", answer.getAsJsonObject("error").get("name").asString)
        }
        // No session is left: a card call (its CommType "E" parsed by the bridge) meets the session
        // check, and cancelling is a no-op.
        assertEquals("NFC_NO_CARD_SESSION", host.call("nxp", "readData", 1, 0, 16, "E").code())
        val scripts = host.scripts.size
        assertEquals(JsonObject().apply { addProperty("isVoid", true) }, host.call("nxp", "cancelCardSession"))
        assertEquals(scripts, host.scripts.size)
    }

    private fun ecPair(): KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

    private fun raw(pair: KeyPair) = (pair.public as ECPublicKey).w.let { byteArrayOf(4) + it.affineX.fixed() + it.affineY.fixed() }

    private fun BigInteger.fixed() = toByteArray().takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it }

    /** The cloud's side: [key] encrypted for the host on the NFC application key channel. */
    private fun sealForHost(cloud: KeyPair, hostRaw: ByteArray, key: ByteArray): ByteArray {
        val point = ECPoint(BigInteger(1, hostRaw.copyOfRange(1, 33)), BigInteger(1, hostRaw.copyOfRange(33, 65)))
        val hostKey = KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(point, (cloud.public as ECPublicKey).params))
        val ka = KeyAgreement.getInstance("ECDH").apply { init(cloud.private); doPhase(hostKey, true) }
        val md = MessageDigest.getInstance("SHA-256")
        listOf(ka.generateSecret(), "nfc-app-key".toByteArray(), raw(cloud), hostRaw).forEach(md::update)
        val iv = ByteArray(12) { it.toByte() }
        return iv + Cipher.getInstance("AES/GCM/NoPadding")
            .apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(md.digest(), "AES"), GCMParameterSpec(128, iv)) }.doFinal(key)
    }

    @Test
    fun cardKeysAreDecryptedBeforeTheSessionCheck() {
        // Unregistered: changeKey meets the missing cloud key.
        assertEquals("HOST_NOT_REGISTERED", host.call("nxp", "changeKey", 1, "AAAA", null, null).code())

        val b64 = Base64.getUrlEncoder().withoutPadding()
        val cloud = ecPair()
        val hostRaw = Base64.getUrlDecoder().decode(host.call("host", "registerHost", "pos-1", b64.encodeToString(raw(cloud))).get("value").asString)
        val sealed = sealForHost(cloud, hostRaw, ByteArray(16) { 0x11 })
        val tampered = b64.encodeToString(sealed.copyOf().also { it[it.size - 1] = (it.last() + 1).toByte() })
        assertEquals("NFC_NO_CARD_SESSION", host.call("nxp", "authenticate", 1, b64.encodeToString(sealed)).code())
        // authenticate gives any key that does not decrypt as a bad key; changeKey passes the error on.
        assertEquals("NFC_BAD_KEY", host.call("nxp", "authenticate", 1, tampered).code())
        assertEquals("CRYPTO_ERROR", host.call("nxp", "changeKey", 1, b64.encodeToString(sealed), tampered, null).code())
    }
}
