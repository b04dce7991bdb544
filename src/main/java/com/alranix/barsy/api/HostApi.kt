/*
 * Declares the host operations exposed through the bridge and the HostInfo value that getHostInfo
 * returns. Every method in the interface carries the same NativeCall(CallType.FULL_SYNC) marker.
 * The methods that declare exceptions do so with @Throws, so Java callers and implementations see
 * the checked exceptions, which Kotlin does not track. HostInfo overrides equals and hashCode so
 * that two snapshots with equal fields compare equal, including its array field.
 */
package com.alranix.barsy.api

import com.google.gson.JsonElement
import com.alranix.barsy.bridge.CallType
import com.alranix.barsy.bridge.NativeCall
import java.net.SocketException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableEntryException
import java.security.UnrecoverableKeyException
import java.security.spec.InvalidKeySpecException
import java.security.spec.InvalidParameterSpecException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

interface HostApi {
    @NativeCall(CallType.FULL_SYNC)
    fun showSettings()

    /**
     * Several fields are nullable, so a snapshot can leave the host id, key state, battery level
     * or network operator unset. The remaining fields must always be given.
     */
    data class HostInfo(
        val hostId: String?,
        val hostKeySecured: Boolean?,
        val batteryLevel: Int?,
        val kioskMode: Boolean,
        val networkOperator: String?,
        val ipAddresses: Array<String>,
        val appVersionName: String,
        val appVersionCode: Int,
        val androidVersion: String,
        val customerDisplayPresented: Boolean,
        val customerDisplayAutoHide: Boolean,
        val customerDisplayEnabled: Boolean,
        val nfcReaderPresented: Boolean,
        val nfcReaderSupport: Boolean,
        val systemUpTime: Long,
        val telephonySupport: Boolean
    ) {
        // ipAddresses is compared by content, not by reference
        override fun equals(other: Any?): Boolean {
            // A reference match returns true at once, before any field is compared.
            if (this === other) return true
            // A null or any object of another class fails here, so the cast two lines below cannot
            // throw.
            if (javaClass != other?.javaClass) return false

            other as HostInfo

            if (hostId != other.hostId) return false
            if (hostKeySecured != other.hostKeySecured) return false
            if (batteryLevel != other.batteryLevel) return false
            if (kioskMode != other.kioskMode) return false
            if (networkOperator != other.networkOperator) return false
            // A generated data-class equals would compare arrays by reference. Two snapshots each
            // holding their own array of "a", "b" would then differ, though their contents match.
            if (!ipAddresses.contentEquals(other.ipAddresses)) return false
            if (appVersionName != other.appVersionName) return false
            if (appVersionCode != other.appVersionCode) return false
            if (androidVersion != other.androidVersion) return false
            if (customerDisplayPresented != other.customerDisplayPresented) return false
            if (customerDisplayAutoHide != other.customerDisplayAutoHide) return false
            if (customerDisplayEnabled != other.customerDisplayEnabled) return false
            if (nfcReaderPresented != other.nfcReaderPresented) return false
            if (nfcReaderSupport != other.nfcReaderSupport) return false
            if (systemUpTime != other.systemUpTime) return false
            return telephonySupport == other.telephonySupport
        }

        // Follows the same fields as equals so that equal snapshots always hash equally. Each step
        // multiplies the running value by 31 and adds the next field's hash, with a null field
        // adding 0.
        override fun hashCode(): Int {
            var result = hostId?.hashCode() ?: 0
            result = 31 * result + (hostKeySecured?.hashCode() ?: 0)
            // The Int value itself serves as its hash. With hostId and hostKeySecured both null,
            // result is 0 before this step, and a battery level of 50 makes it 31 * 0 + 50 = 50.
            result = 31 * result + (batteryLevel ?: 0)
            result = 31 * result + kioskMode.hashCode()
            result = 31 * result + (networkOperator?.hashCode() ?: 0)
            // Matches the contentEquals check in equals. The array's own hashCode would depend on
            // its identity, and equal snapshots could then land in different hash buckets.
            result = 31 * result + ipAddresses.contentHashCode()
            result = 31 * result + appVersionName.hashCode()
            result = 31 * result + appVersionCode
            result = 31 * result + androidVersion.hashCode()
            result = 31 * result + customerDisplayPresented.hashCode()
            result = 31 * result + customerDisplayAutoHide.hashCode()
            result = 31 * result + customerDisplayEnabled.hashCode()
            result = 31 * result + nfcReaderPresented.hashCode()
            result = 31 * result + nfcReaderSupport.hashCode()
            result = 31 * result + systemUpTime.hashCode()
            // The last field feeds the final value, so field order here changes the hash.
            // Reordering the steps is harmless only if equality stays field-for-field.
            result = 31 * result + telephonySupport.hashCode()
            return result
        }
    }

    @NativeCall(CallType.FULL_SYNC)
    @Throws(
        SocketException::class, KeyStoreException::class, NoSuchAlgorithmException::class,
        NoSuchProviderException::class, UnrecoverableKeyException::class, InvalidKeySpecException::class
    )
    /**
     * Can fail with socket, key store, key algorithm and key spec exceptions, which are all
     * declared for Java callers. A thrown exception means no HostInfo is produced.
     */
    fun getHostInfo(): HostInfo

    @NativeCall(CallType.FULL_SYNC)
    @Throws(
        InvalidAlgorithmParameterException::class, InvalidKeyException::class, KeyStoreException::class,
        NoSuchAlgorithmException::class, NoSuchProviderException::class, UnrecoverableEntryException::class,
        BadPaddingException::class, IllegalBlockSizeException::class
    )
    /**
     * Takes hostId and cloudPublicKey64 and returns a String. Its declared failures span key store
     * lookup, algorithm setup, keys and padding or block size.
     */
    fun registerHost(hostId: String, cloudPublicKey64: String): String

    @NativeCall(CallType.FULL_SYNC)
    @Throws(KeyStoreException::class)
    fun unregisterHost()

    @NativeCall(CallType.FULL_SYNC)
    fun setKioskMode(enabled: Boolean)

    /**
     * Takes a Gson JsonElement, so any JSON tree can be passed, not only an object.
     */
    @NativeCall(CallType.FULL_SYNC)
    fun sendToSocket(payload: JsonElement)

    /**
     * The url parameter is nullable, so callers may pass null.
     */
    @NativeCall(CallType.FULL_SYNC)
    fun setCustomerDisplayUrl(url: String?)

    @NativeCall(CallType.FULL_SYNC)
    fun setCustomerDisplayEnabled(enabled: Boolean)

    @NativeCall(CallType.FULL_SYNC)
    fun setCustomerDisplayAutoHide(autoHide: Boolean)

    /**
     * The size is a plain Int. Nothing in this signature limits it to a positive value.
     */
    @NativeCall(CallType.FULL_SYNC)
    fun secureRandomBytes(size: Int): String

    @NativeCall(CallType.FULL_SYNC)
    @Throws(
        InvalidAlgorithmParameterException::class, InvalidKeyException::class, KeyStoreException::class,
        NoSuchAlgorithmException::class, InvalidKeySpecException::class, InvalidParameterSpecException::class,
        BadPaddingException::class, IllegalBlockSizeException::class, NoSuchPaddingException::class
    )
    /**
     * Returns a String. Its declared failures include NoSuchPaddingException, which localDecrypt
     * does not declare.
     */
    fun localEncrypt(message: String): String

    @NativeCall(CallType.FULL_SYNC)
    @Throws(
        InvalidAlgorithmParameterException::class, InvalidKeyException::class, KeyStoreException::class,
        NoSuchAlgorithmException::class, NoSuchProviderException::class, UnrecoverableEntryException::class,
        InvalidKeySpecException::class, InvalidParameterSpecException::class, BadPaddingException::class,
        IllegalBlockSizeException::class
    )
    /**
     * Declares UnrecoverableEntryException and NoSuchProviderException, which localEncrypt does
     * not list.
     */
    fun localDecrypt(cipherText64: String): String

    @NativeCall(CallType.FULL_SYNC)
    @Throws(
        InvalidAlgorithmParameterException::class, InvalidKeyException::class, KeyStoreException::class,
        NoSuchAlgorithmException::class, NoSuchProviderException::class, UnrecoverableEntryException::class,
        InvalidKeySpecException::class, InvalidParameterSpecException::class, BadPaddingException::class,
        IllegalBlockSizeException::class, NoSuchPaddingException::class
    )
    /**
     * Declares the widest set of exceptions among the encrypt and decrypt methods, covering
     * provider, entry recovery and padding setup failures.
     */
    fun cloudEncrypt(message: String): String

    @NativeCall(CallType.FULL_SYNC)
    @Throws(
        InvalidAlgorithmParameterException::class, InvalidKeyException::class, KeyStoreException::class,
        NoSuchAlgorithmException::class, NoSuchProviderException::class, UnrecoverableEntryException::class,
        InvalidKeySpecException::class, InvalidParameterSpecException::class, BadPaddingException::class,
        IllegalBlockSizeException::class
    )
    fun cloudDecrypt(cipherText64: String): String

    @NativeCall(CallType.FULL_SYNC)
    fun setSocketIdent(payload: JsonElement)

    @NativeCall(CallType.FULL_SYNC)
    fun setHomePageUrl(url: String?)

    @NativeCall(CallType.FULL_SYNC)
    @Throws(
        InvalidAlgorithmParameterException::class, InvalidKeyException::class, KeyStoreException::class,
        NoSuchAlgorithmException::class, NoSuchProviderException::class, UnrecoverableEntryException::class,
        InvalidKeySpecException::class, InvalidParameterSpecException::class, BadPaddingException::class,
        IllegalBlockSizeException::class
    )
    /**
     * Takes two String inputs and returns nothing. Its declared failures match those of
     * cloudDecrypt.
     */
    fun setCloudKey(cloudPublicKey64: String, encryptedHostId64: String)
}
