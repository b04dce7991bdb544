/*
 * Keeps one EC key pair under HOST_KEY_ALIAS in the AKS_NAME keystore provider and serves it
 * through the CryptoApi overrides. generateHostKey replaces any existing entry and returns only
 * the public key, converted by encodedECPublicKeyToRaw. The private key and certificate getters
 * read the same alias and throw NOT_REGISTERED when it is empty. isHostKeySecured reports the
 * hardware level of that key, and probe hands out an instance only after checking that ECDH
 * agreement is available.
 */
package com.alranix.barsy.pos

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.PrivateKey
import java.security.PublicKey
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.security.spec.ECGenParameterSpec
import java.security.spec.InvalidKeySpecException
import javax.crypto.KeyAgreement

/**
 * Crypto implementation using Android Keystore asymmetric EC keys.
 */
class SecuredCryptoApi @Throws(
    IOException::class,
    KeyStoreException::class,
    NoSuchAlgorithmException::class,
    CertificateException::class,
) constructor() : CryptoApi() {

    @Throws(
        InvalidAlgorithmParameterException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
    )
    /**
     * Deletes the old entry first, so each call leaves exactly one fresh pair under the alias and
     * invalidates previously returned public keys.
     */
    override fun generateHostKey(): ByteArray {
        ks.deleteEntry(HOST_KEY_ALIAS)
        val gen = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, AKS_NAME)
        // PURPOSE_AGREE_KEY exists only from API 31 (S); below that the key is limited to signing
        // and verifying.
        val usage = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            KeyProperties.PURPOSE_AGREE_KEY or KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
        else
            KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
        gen.initialize(
            KeyGenParameterSpec.Builder(HOST_KEY_ALIAS, usage)
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .build()
        )
        // Only the public half leaves the keystore; the private key stays under the alias.
        return encodedECPublicKeyToRaw(gen.generateKeyPair().public)
    }

    @Throws(KeyStoreException::class)
    override fun destroyHostKey() {
        ks.deleteEntry(HOST_KEY_ALIAS)
    }

    @Throws(
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        InvalidKeySpecException::class,
    )
    override fun isHostKeySecured(): Boolean? {
        // Returns null rather than false when no key is stored, giving callers three distinct
        // outcomes.
        val key = ks.getKey(HOST_KEY_ALIAS, null) ?: return null
        val spec = KeyFactory.getInstance(key.algorithm, AKS_NAME)
            .getKeySpec(key, KeyInfo::class.java)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            // Levels at or above trusted environment, which include StrongBox, return true; the
            // software level returns false.
            spec.securityLevel >= KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT
        else
            @Suppress("DEPRECATION")
            spec.isInsideSecureHardware
    }

    @Throws(KeyStoreException::class, NoSuchAlgorithmException::class, UnrecoverableKeyException::class)
    override fun getHostPrivateKey(): PrivateKey {
        val key = ks.getKey(HOST_KEY_ALIAS, null)
        // A non-null entry is cast to PrivateKey; an empty alias is reported as NOT_REGISTERED.
        if (key != null) return key as PrivateKey
        throw NOT_REGISTERED
    }

    @Throws(KeyStoreException::class)
    override fun getHostPublicKey(): PublicKey {
        // Reads the public key from the certificate that the keystore stores alongside the pair.
        ks.getCertificate(HOST_KEY_ALIAS)?.publicKey?.let { return it }
        throw NOT_REGISTERED
    }

    companion object {
        // Returns an instance only if the keystore supports ECDH key agreement.
        fun probe(): SecuredCryptoApi? = try {
            // Any exception, from construction or from getKeyAgreement when the provider lacks
            // ECDH, makes probe return null.
            SecuredCryptoApi().apply { getKeyAgreement() }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Requests ECDH from the same keystore provider so that agreement can use the keystore-held
     * private key.
     */
    @Throws(NoSuchAlgorithmException::class, NoSuchProviderException::class)
    override fun getKeyAgreement(): KeyAgreement =
        KeyAgreement.getInstance("ECDH", AKS_NAME)
}
