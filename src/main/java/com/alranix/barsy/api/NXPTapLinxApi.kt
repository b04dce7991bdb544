/*
 * Declares the card operations that the JS side can call natively, each tagged with a NativeCall
 * call type. Every member is FULL_SYNC except executeCardSession, the only FULL_PROMISE one.
 * Nested data classes and enums carry the structured arguments and results. Gson SerializedName
 * letters map each enum to a one-character JSON string.
 */
package com.alranix.barsy.api

import com.google.gson.annotations.SerializedName
import com.alranix.barsy.bridge.CallType
import com.alranix.barsy.bridge.JSAsyncFunction1
import com.alranix.barsy.bridge.NativeCall
import com.alranix.barsy.bridge.Promise

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableEntryException
import java.security.spec.InvalidKeySpecException
import java.security.spec.InvalidParameterSpecException

import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException

/**
 * Native functions exposed to JS.
 */
interface NXPTapLinxApi {

    @NativeCall(CallType.FULL_SYNC)
    fun getApplicationIDs(): IntArray

    @NativeCall(CallType.FULL_SYNC)
    fun getFileIDs(): ByteArray

    /**
     * The caller passes a JS async function that takes a String. The returned Promise carries a
     * result of any type, which may be null.
     */
    @NativeCall(CallType.FULL_PROMISE)
    fun executeCardSession(cardLogic: JSAsyncFunction1<String, Any?>): Promise<Any?>

    @NativeCall(CallType.FULL_SYNC)
    fun cancelCardSession()

    @NativeCall(CallType.FULL_SYNC)
    fun getCardType(): String

    @NativeCall(CallType.FULL_SYNC)
    fun getAuthStatus(): String

    @NativeCall(CallType.FULL_SYNC)
    fun getCardDetails(): CardDetails

    /**
     * Unlike changeKey, initializeMasterKey and resetMasterKey, this declares no checked
     * exceptions, although it also takes a key string.
     */
    @NativeCall(CallType.FULL_SYNC)
    fun authenticate(keyNo: Int, key64Encrypted: String?)

    @NativeCall(CallType.FULL_SYNC)
    @Throws(InvalidAlgorithmParameterException::class, InvalidKeyException::class, KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class, UnrecoverableEntryException::class, InvalidKeySpecException::class, InvalidParameterSpecException::class, BadPaddingException::class, IllegalBlockSizeException::class)
    fun changeKey(keyNo: Int, newKey64Encrypted: String, oldKey64Encrypted: String?, keyVersion: Byte?)

    /**
     * Data comes back as a String rather than bytes. The write methods likewise take their data as
     * a String. Every method here with a commType parameter accepts null for it.
     */
    @NativeCall(CallType.FULL_SYNC)
    fun readData(fileNumber: Int, offset: Int, length: Int, commType: CommType?): String

    @NativeCall(CallType.FULL_SYNC)
    fun writeData(fileNo: Int, offset: Int, data64: String, commType: CommType?)

    /**
     * The value-file calls take and return plain Int amounts. credit, limitedCredit and debit
     * share the same parameter shape as this one.
     */
    @NativeCall(CallType.FULL_SYNC)
    fun getValue(fileNumber: Int, commType: CommType?): Int

    @NativeCall(CallType.FULL_SYNC)
    fun credit(fileNumber: Int, value: Int, commType: CommType?)

    @NativeCall(CallType.FULL_SYNC)
    fun limitedCredit(fileNumber: Int, value: Int, commType: CommType?)

    @NativeCall(CallType.FULL_SYNC)
    fun debit(fileNumber: Int, value: Int, commType: CommType?)


    /**
     * abortTransaction and commitTransaction take no file number, so their scope is decided by the
     * implementation's state, not by arguments.
     */
    @NativeCall(CallType.FULL_SYNC)
    fun abortTransaction()

    @NativeCall(CallType.FULL_SYNC)
    fun commitTransaction()

    @NativeCall(CallType.FULL_SYNC)
    fun readRecords(fileNo: Int, offsetRecords: Int, noOfRecords: Int, commType: CommType?): String

    @NativeCall(CallType.FULL_SYNC)
    fun writeRecord(fileNo: Int, offsetRecord: Int, data64: String, commType: CommType?)

    @NativeCall(CallType.FULL_SYNC)
    fun clearRecordFile(fileNumber: Int, commType: CommType?)


    @NativeCall(CallType.FULL_SYNC)
    fun format()

    @NativeCall(CallType.FULL_SYNC)
    fun selectApplication(aid: Int)

    @NativeCall(CallType.FULL_SYNC)
    @Throws(InvalidAlgorithmParameterException::class, InvalidKeyException::class, KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class, UnrecoverableEntryException::class, InvalidKeySpecException::class, InvalidParameterSpecException::class, BadPaddingException::class, IllegalBlockSizeException::class)
    fun initializeMasterKey(encryptedMasterKey: String)

    @NativeCall(CallType.FULL_SYNC)
    @Throws(InvalidAlgorithmParameterException::class, InvalidKeyException::class, KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class, UnrecoverableEntryException::class, InvalidKeySpecException::class, InvalidParameterSpecException::class, BadPaddingException::class, IllegalBlockSizeException::class)
    fun resetMasterKey(encryptedMasterKey: String)

    /**
     * A null def is allowed here, whereas createFile requires a FileDef.
     */
    @NativeCall(CallType.FULL_SYNC)
    fun createApplication(aid: Int, def: AppDef?)

    @NativeCall(CallType.FULL_SYNC)
    fun deleteApplication(aid: Int)

    @NativeCall(CallType.FULL_SYNC)
    fun createFile(fileNumber: Int, def: FileDef)

    @NativeCall(CallType.FULL_SYNC)
    fun deleteFile(fileNumber: Int)


    /**
     * Returned by getCardDetails. Both properties are declared non-null.
     */
    data class CardDetails(val uid: String, val name: String)

    /**
     * Gson reads and writes these as "P", "S" and "E" instead of the constant names. An unknown
     * letter deserializes to null.
     */
    enum class CommType {
        @SerializedName("P") Plain,
        @SerializedName("S") Signed,
        @SerializedName("E") Encrypted
    }

    /**
     * Every option is nullable, so a JSON object may omit any of them and Gson leaves that field
     * null.
     */
    data class AppDef(
            val numKeys: Byte?,
            val authorizedFileDefinition: Boolean?,
            val authorizedFileInformation: Boolean?,
            val configurationChangeable: Boolean?,
            val masterKeyChangeable: Boolean?
    )

    /**
     * JSON carries the one-letter codes D, B, V, R, C and T rather than these names.
     */
    enum class FileType {
        @SerializedName("D") DataStd,
        @SerializedName("B") DataBackup,
        @SerializedName("V") Value,
        @SerializedName("R") RecordSet,
        @SerializedName("C") CyclicRecordSet,
        @SerializedName("T") TransactionMac
    }

    /**
     * Only type and comm are declared non-null. Each other field is nullable, so a definition
     * sends just the fields it needs and the rest stay null.
     */
    data class FileDef(
            val type: FileType,
            val comm: CommType,
            val min: Int?,
            val value: Int?,
            val max: Int?,
            val limitedCredit: Boolean?,
            val fileSize: Int?,
            val recSize: Int?,
            val readKey: Byte?,
            val writeKey: Byte?,
            val readWriteKey: Byte?,
            val changeKey: Byte?
    )
}
