package com.alranix.barsy.pos

import android.app.Application
import com.alranix.barsy.bridge.BridgeException
import com.alranix.barsy.host.AndroidKeyStoreStandIn
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CryptoApiTest {
    private val channel = "cloud-data-exchange"

    private fun ecPair(): KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

    private fun raw(pair: KeyPair) = (pair.public as ECPublicKey).w.let { byteArrayOf(4) + it.affineX.fixed() + it.affineY.fixed() }

    private fun BigInteger.fixed() = toByteArray().takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it }

    /** The cloud's side of the exchange: its own ECDH with the host's raw public key. */
    private fun cloudCipher(cloud: KeyPair, hostRaw: ByteArray, mode: Int, iv: ByteArray): Cipher {
        val point = ECPoint(BigInteger(1, hostRaw.copyOfRange(1, 33)), BigInteger(1, hostRaw.copyOfRange(33, 65)))
        val hostKey = KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(point, (cloud.public as ECPublicKey).params))
        val ka = KeyAgreement.getInstance("ECDH").apply { init(cloud.private); doPhase(hostKey, true) }
        val md = MessageDigest.getInstance("SHA-256")
        listOf(ka.generateSecret(), channel.toByteArray(), raw(cloud), hostRaw).forEach(md::update)
        return Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, SecretKeySpec(md.digest(), "AES"), GCMParameterSpec(128, iv)) }
    }

    private fun assertCryptoError(block: () -> Unit) =
        assertEquals("CRYPTO_ERROR", runCatching(block).exceptionOrNull().let { (it as BridgeException).code })

    @Test
    fun fallbackHostKeyRoundTripsLocallyAndWithTheCloud() {
        AndroidKeyStoreStandIn.install()
        val api = CryptoApi.getInstance(RuntimeEnvironment.getApplication())
        assertTrue(api is FallbackCryptoApi)
        assertNull(api.isHostKeySecured())
        val hostRaw = api.generateHostKey()
        assertEquals(false, api.isHostKeySecured())

        val sealed = api.localEncrypt("secret".toByteArray())
        assertEquals("secret", String(api.localDecrypt(sealed)))
        assertCryptoError { api.localDecrypt(sealed.copyOf().also { it[it.size - 1] = (it.last() + 1).toByte() }) }

        val cloud = ecPair()
        val toCloud = api.encryptToCloud(raw(cloud), "to cloud".toByteArray(), channel)
        val iv = toCloud.copyOf(12)
        assertEquals("to cloud", String(cloudCipher(cloud, hostRaw, Cipher.DECRYPT_MODE, iv).doFinal(toCloud.copyOfRange(12, toCloud.size))))
        val fromCloud = iv + cloudCipher(cloud, hostRaw, Cipher.ENCRYPT_MODE, iv).doFinal("from cloud".toByteArray())
        assertArrayEquals("from cloud".toByteArray(), api.decryptFromCloud(raw(cloud), fromCloud, channel))
        assertCryptoError { api.decryptFromCloud(raw(ecPair()), fromCloud, channel) }
    }
}
