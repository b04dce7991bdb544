/*
 * Calls the `host` bridge interface as the page does and checks what it stores in the default
 * preferences and what it answers. The cloud's side of the key exchange is built here with JCA. An
 * ECDH secret, a label and both raw public keys are hashed into an AES-GCM key. Each sealed
 * message is a 12-byte IV followed by the ciphertext and its tag. Most tests first register the
 * host with the cloud's raw key; that call answers with the host's raw key, which the cloud
 * helpers need.
 */
package com.alranix.barsy.pos

import android.provider.Settings
import androidx.preference.PreferenceManager
import com.alranix.barsy.api.HostApi
import com.alranix.barsy.host.PosHost
import com.alranix.barsy.host.PosServer
import com.google.gson.JsonElement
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
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.reflect.full.primaryConstructor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The `host` interface, called as the page calls it. */
@RunWith(RobolectricTestRunner::class)
class HostApiTest {
    private lateinit var host: PosHost
    /**
     * Looked up on every use, so each read sees what the host has just stored.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
    /**
     * JUnit makes a new instance for each test, so every test gets a new cloud key pair.
     */
    private val cloud = ecPair()

    @Before
    fun start() {
        host = PosHost()
    }

    private fun call(fn: String, vararg args: Any?) = host.call("host", fn, *args)
    /**
     * Fails the test if there is any error, and returns the value, which is null for void calls.
     */
    private fun JsonObject.ok(): JsonElement? = also { assertNull(get("error")) }.get("value")
    /**
     * Throws if the answer has no error object.
     */
    private fun JsonObject.code() = getAsJsonObject("error")["code"].asString

    /**
     * base64url without padding encodes bytes to text. The overload below decodes such text back
     * to bytes.
     */
    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    private fun b64(text: String) = Base64.getUrlDecoder().decode(text)

    private fun ecPair(): KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    /**
     * An uncompressed point is 65 bytes: the byte 4, then X, then Y, each 32 bytes.
     */
    private fun raw(pair: KeyPair) = (pair.public as ECPublicKey).w.let { byteArrayOf(4) + it.affineX.fixed() + it.affineY.fixed() }
    /**
     * Makes a coordinate exactly 32 bytes. A 33-byte value with a sign byte drops its first byte,
     * and a 31-byte value gets one leading zero.
     */
    private fun BigInteger.fixed() = toByteArray().takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it }

    /** The cloud's side: SHA-256(ECDH ‖ "cloud-data-exchange" ‖ cloudRaw65 ‖ hostRaw65) as the AES-GCM key. */
    private fun cloudCipher(cloud: KeyPair, hostRaw: ByteArray, mode: Int, iv: ByteArray): Cipher {
        // Reads X from bytes 1 to 32 and Y from bytes 33 to 64 of the host's key, skipping the
        // leading 4.
        val point = ECPoint(BigInteger(1, hostRaw.copyOfRange(1, 33)), BigInteger(1, hostRaw.copyOfRange(33, 65)))
        val hostKey = KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(point, (cloud.public as ECPublicKey).params))
        val ka = KeyAgreement.getInstance("ECDH").apply { init(cloud.private); doPhase(hostKey, true) }
        val md = MessageDigest.getInstance("SHA-256")
        listOf(ka.generateSecret(), "cloud-data-exchange".toByteArray(), raw(cloud), hostRaw).forEach(md::update)
        return Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, SecretKeySpec(md.digest(), "AES"), GCMParameterSpec(128, iv)) }
    }

    /**
     * A random 12-byte IV is put in front of the ciphertext and its tag.
     */
    private fun toHost(cloud: KeyPair, hostRaw: ByteArray, text: String) =
        ByteArray(12).also { java.security.SecureRandom().nextBytes(it) }
            .let { iv -> iv + cloudCipher(cloud, hostRaw, Cipher.ENCRYPT_MODE, iv).doFinal(text.toByteArray()) }

    /**
     * Uses the first 12 bytes as the IV and decrypts the rest. A wrong key or altered bytes make
     * `doFinal` throw.
     */
    private fun fromHost(cloud: KeyPair, hostRaw: ByteArray, sealed: ByteArray) =
        String(cloudCipher(cloud, hostRaw, Cipher.DECRYPT_MODE, sealed.copyOf(12)).doFinal(sealed.copyOfRange(12, sealed.size)))

    /**
     * Returns the host's raw public key, decoded from base64url.
     */
    private fun register() = b64(call("registerHost", "host-1", b64(raw(cloud))).ok()!!.asString)

    @Test
    fun h1RegisterHostReturnsTheRawKeyAndUnregisterClearsIt() {
        val hostRaw = register()
        assertEquals(65, hostRaw.size)
        assertEquals(4, hostRaw[0].toInt())
        assertEquals("host-1", prefs.getString("host_id", null))
        assertEquals(b64(raw(cloud)), prefs.getString("cloud_key", null))
        call("unregisterHost").ok()
        assertNull(prefs.getString("host_id", null))
        assertNull(prefs.getString("cloud_key", null))
        // Once the host is unregistered, the local crypto calls are refused.
        assertEquals("HOST_NOT_REGISTERED", call("localEncrypt", "x").code())
    }

    @Test
    fun h2SetCloudKeyTakesOnlyAKeyThatSealedThisHostsId() {
        // The host is not yet registered, so the call is refused before the 40 zero bytes are
        // looked at.
        assertEquals("HOST_NOT_REGISTERED", call("setCloudKey", b64(raw(cloud)), b64(ByteArray(40))).code())
        val hostRaw = register()
        val next = ecPair()
        // The message decrypts with the new key, but it holds another host's id, so it is refused
        // and the stored key is kept.
        assertEquals("UNEXPECTED", call("setCloudKey", b64(raw(next)), b64(toHost(next, hostRaw, "host-2"))).code())
        assertEquals(b64(raw(cloud)), prefs.getString("cloud_key", null))
        call("setCloudKey", b64(raw(next)), b64(toHost(next, hostRaw, "host-1"))).ok()
        assertEquals(b64(raw(next)), prefs.getString("cloud_key", null))
    }

    @Test
    fun h3CloudMessagesRoundTripWithTheCloudsKeyPair() {
        val hostRaw = register()
        assertEquals("to cloud", fromHost(cloud, hostRaw, b64(call("cloudEncrypt", "to cloud").ok()!!.asString)))
        assertEquals("from cloud", call("cloudDecrypt", b64(toHost(cloud, hostRaw, "from cloud"))).ok()!!.asString)
        // A message sealed with a key pair other than the registered cloud's does not decrypt.
        assertEquals("CRYPTO_ERROR", call("cloudDecrypt", b64(toHost(ecPair(), hostRaw, "forged"))).code())
    }

    @Test
    fun h4LocalMessagesRoundTripAndTamperingFails() {
        register()
        val sealed = b64(call("localEncrypt", "secret").ok()!!.asString)
        assertEquals("secret", call("localDecrypt", b64(sealed)).ok()!!.asString)
        // Changing the last byte, which lies in the GCM tag, must make decryption fail.
        sealed[sealed.size - 1] = (sealed.last() + 1).toByte()
        assertEquals("CRYPTO_ERROR", call("localDecrypt", b64(sealed)).code())
    }

    @Test
    fun h5SecureRandomBytesGivesTheAskedSizeAsBase64Url() {
        val bytes = call("secureRandomBytes", 33).ok()!!.asString
        // 33 bytes make 44 base64url characters with no padding, since 33 / 3 × 4 = 44.
        assertTrue(bytes.matches(Regex("[A-Za-z0-9_-]{44}")))
        assertEquals(33, b64(bytes).size)
        // Two calls give different bytes.
        assertNotEquals(bytes, call("secureRandomBytes", 33).ok()!!.asString)
    }

    @Test
    fun h6GetHostInfoAnswersWithTheDeclaredNames() {
        // Before registration, the answer does not have the field at all.
        assertFalse(call("getHostInfo").ok()!!.asJsonObject.has("hostKeySecured"))
        register()
        val info = call("getHostInfo").ok()!!.asJsonObject
        // Gson leaves out nulls; the battery level is unknown here.
        assertEquals(HostApi.HostInfo::class.primaryConstructor!!.parameters.map { it.name }.toSet() - "batteryLevel", info.keySet())
        assertEquals("host-1", info["hostId"].asString)
        assertFalse(info["hostKeySecured"].asBoolean)
        assertTrue(info["telephonySupport"].asJsonPrimitive.isBoolean)
        // Only non-loopback IPv4 addresses are listed: none starts with 127. or holds a colon.
        info["ipAddresses"].asJsonArray.forEach { assertFalse(it.asString.startsWith("127.") || ':' in it.asString) }
    }

    @Test
    fun h7SetHomePageUrlStoresAndLoadsItAndNullGoesBackToProvision() = PosServer().use { server ->
        val url = server.url + "pos"
        assertEquals("provision", host.screen())
        call("setHomePageUrl", url).ok()
        assertEquals(url, prefs.getString("home_page", null))
        // Storing the URL also loads it into the WebView.
        assertEquals(url, host.webView.url)
        assertEquals("page", host.screen())
        call("setHomePageUrl", null).ok()
        assertNull(prefs.getString("home_page", null))
        assertEquals("provision", host.screen())
    }

    @Test
    fun h8ShowSettingsOpensTheSystemSettings() {
        val activities = shadowOf(host.activity)
        // Clears the activities started earlier, so the next one checked is the one from
        // `showSettings`.
        while (activities.nextStartedActivity != null) continue
        call("showSettings").ok()
        assertEquals(Settings.ACTION_SETTINGS, activities.nextStartedActivity.action)
    }
}
