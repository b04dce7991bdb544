/*
 * Adapts an IDESFireEV1 card to the NFCCardProxy operations, mostly by forwarding each call and
 * translating the API's CommType into the card's communication type. Application keys are handled
 * as AES-128, and only the card master key switches between 3DES and AES. createApplication and
 * createFile turn the API's optional definition objects into card key settings and file settings,
 * filling in defaults and clamping ranges. File and value calls act on the application chosen by
 * the latest selectApplication, after authenticate has succeeded for the keys those files require.
 */
package com.alranix.barsy.pos

import com.alranix.barsy.api.NXPTapLinxApi
import com.ralvelor.nfclib.KeyType
import com.ralvelor.nfclib.defaultimpl.KeyData
import com.ralvelor.nfclib.desfire.DESFireFile
import com.ralvelor.nfclib.desfire.EV1ApplicationKeySettings
import com.ralvelor.nfclib.desfire.IDESFireEV1
import com.ralvelor.nfclib.utils.Utilities

import javax.crypto.spec.SecretKeySpec

class NXPDESFireEV1CardProxy(
    private val card: IDESFireEV1
) : NXPCardProxy() {
    /**
     * A null or unrecognized CommType falls back to Plain, so callers that give no type get
     * unprotected transfer.
     */
    private fun translateCommType(tapLinxCommType: NXPTapLinxApi.CommType?): IDESFireEV1.CommunicationType {
        return when (tapLinxCommType) {
            NXPTapLinxApi.CommType.Encrypted -> IDESFireEV1.CommunicationType.Enciphered
            NXPTapLinxApi.CommType.Signed -> IDESFireEV1.CommunicationType.MACed
            else -> IDESFireEV1.CommunicationType.Plain
        }
    }

    override fun getCardDetails(): NXPTapLinxApi.CardDetails {
        val cardDetails = card.cardDetails
        // Each UID byte becomes two lowercase hex digits, e.g. bytes 0x04, 0xA1 give "04a1".
        return NXPTapLinxApi.CardDetails(cardDetails.uid.joinToString("") { "%02x".format(it) }, cardDetails.cardName)
    }

    override fun setMasterKey(keyBytes: ByteArray, resetDefault: Boolean) {
        val data = KeyData()
        try {
            // Application 0 is the card level, where key 0 is the card master key.
            card.selectApplication(0)

            // With resetDefault, keyBytes is the current AES master key: it authenticates with it
            // and sets the default key back as 3DES. Otherwise it authenticates with the default
            // 3DES key and replaces it with keyBytes as AES-128.
            if (resetDefault) {
                data.key = SecretKeySpec(keyBytes, "AES")

                card.authenticate(0, IDESFireEV1.AuthType.AES, KeyType.AES128, data)
                card.changeKey(0, KeyType.THREEDES, keyBytes, NXPTapLinx.defaultNxpKeyBytes, 0)
            } else {
                data.key = SecretKeySpec(NXPTapLinx.defaultNxpKeyBytes, "DESede")
                card.authenticate(0, IDESFireEV1.AuthType.Native, KeyType.THREEDES, data)
                card.changeKey(0, KeyType.AES128, NXPTapLinx.defaultNxpKeyBytes, keyBytes, 0)
            }
        } finally {
            // Runs even when selection, authentication or the key change throws, so the key held
            // in data is destroyed on every path.
            NXPTapLinx.destroyKeyMaterial(data)
        }
    }

    override fun selectApplication(aid: Int) {
        card.selectApplication(aid)
    }

    override fun authenticate(keyNo: Int, keyData: KeyData) {
        // Authentication is always AES with an AES-128 key, matching the key type that
        // createApplication sets.
        card.authenticate(keyNo, IDESFireEV1.AuthType.AES, KeyType.AES128, keyData)
    }

    override fun getAuthStatus(): String {
        return card.authStatus
    }

    override fun changeKey(keyNo: Int, oldKeyBytes: ByteArray?, newKeyBytes: ByteArray, keyVersion: Byte?) {
        // A null old key means the slot still holds the default key, and a null version becomes 0.
        card.changeKey(
            keyNo,
            KeyType.AES128,
            oldKeyBytes ?: NXPTapLinx.defaultNxpKeyBytes,
            newKeyBytes,
            keyVersion ?: 0
        )
    }

    override fun format() {
        card.format()
    }

    override fun getApplicationIDs(): IntArray {
        return card.applicationIDs
    }

    override fun createApplication(aid: Int, def: NXPTapLinxApi.AppDef?) {
        // The key count is clamped to 1..14, e.g. numKeys 20 gives 14 and a missing def gives 1.
        val numKeys: Byte = def?.numKeys ?: 1
        var keyCount: Int = numKeys.coerceAtMost(14).coerceAtLeast(1).toInt()

        // Key settings bits: 1 master key changeable, 2 file information, 4 file definition, 8 configuration changeable
        var flags = 1
        if (def?.masterKeyChangeable == false) flags = flags xor 1

        // Each bit is set unless def says otherwise: with def null, flags = 1+2+4+8 = 15, and with
        // masterKeyChangeable false and the rest null, flags = 0+2+4+8 = 14.
        if (def?.authorizedFileInformation != true) flags += 2
        if (def?.authorizedFileDefinition != true) flags += 4
        if (def?.configurationChangeable != false) flags += 8
        // High bit of the key count marks the application keys as AES
        keyCount += 128

        // With one key, keyCount 1+128 = 129 goes to the card as a single byte, and the AID is
        // packed into 3 bytes.
        card.createApplication(
            Utilities.intToBytes(aid, 3),
            EV1ApplicationKeySettings(
                flags.toByte(),
                keyCount.toByte()
            )
        )
    }

    override fun deleteApplication(aid: Int) {
        card.deleteApplication(aid)
    }

    override fun createFile(fileNumber: Int, fileDef: NXPTapLinxApi.FileDef) {
        val type = translateCommType(fileDef.comm)
        // Access nibbles default to 14 for read, write and read-write and to 15 for change; values
        // above 15 are capped at 15, while negative values pass through unchanged.
        val readAccess = (fileDef.readKey ?: 14).coerceAtMost(15)
        val writeAccess = (fileDef.writeKey ?: 14).coerceAtMost(15)
        val readWriteAccess = (fileDef.readWriteKey ?: 14).coerceAtMost(15)
        val changeAccess = (fileDef.changeKey ?: 15).coerceAtMost(15)

        // Each value read with !! throws NullPointerException when fileDef omits it for that file
        // type.
        val settings = when (fileDef.type) {
            NXPTapLinxApi.FileType.DataStd -> DESFireFile.StdDataFileSettings(
                type,
                readAccess,
                writeAccess,
                readWriteAccess,
                changeAccess,
                fileDef.fileSize!!
            )

            NXPTapLinxApi.FileType.DataBackup -> DESFireFile.BackupDataFileSettings(
                type,
                readAccess,
                writeAccess,
                readWriteAccess,
                changeAccess,
                fileDef.fileSize!!
            )

            // A missing initial value starts the file at min, and limited credit defaults to off.
            NXPTapLinxApi.FileType.Value -> DESFireFile.ValueFileSettings(
                type,
                readAccess,
                writeAccess,
                readWriteAccess,
                changeAccess,
                fileDef.min!!,
                fileDef.max!!,
                fileDef.value ?: fileDef.min!!,
                fileDef.limitedCredit ?: false,
                false
            )

            // The record count uses integer division, e.g. fileSize 100 with recSize 32 gives 3
            // records, and a recSize of 0 throws ArithmeticException.
            NXPTapLinxApi.FileType.RecordSet -> DESFireFile.LinearRecordFileSettings(
                type,
                readAccess,
                writeAccess,
                readWriteAccess,
                changeAccess,
                fileDef.recSize!!,
                fileDef.fileSize!! / fileDef.recSize!!,
                0
            )

            NXPTapLinxApi.FileType.CyclicRecordSet -> DESFireFile.CyclicRecordFileSettings(
                type,
                readAccess,
                writeAccess,
                readWriteAccess,
                changeAccess,
                fileDef.recSize!!,
                fileDef.fileSize!! / fileDef.recSize!!,
                0
            )

            // Takes no size or limits from fileDef; both trailing arguments are fixed at 0.
            NXPTapLinxApi.FileType.TransactionMac -> DESFireFile.Ev2TransactionMacFileSettings(
                type,
                readAccess,
                writeAccess,
                readWriteAccess,
                changeAccess,
                0,
                0
            )
        }

        card.createFile(fileNumber, settings)
    }

    override fun getFileIDs(): ByteArray {
        return card.fileIDs
    }

    override fun deleteFile(fileNumber: Int) {
        card.deleteFile(fileNumber)
    }

    override fun getValue(fileNumber: Int, commType: NXPTapLinxApi.CommType?): Int {
        return card.getValue(fileNumber, translateCommType(commType))
    }

    /**
     * Value changes from debit, credit and limitedCredit stay pending on the card until
     * commitTransaction, or are dropped by abortTransaction.
     */
    override fun debit(fileNumber: Int, value: Int, commType: NXPTapLinxApi.CommType?) {
        card.debit(fileNumber, value, translateCommType(commType))
    }

    override fun credit(fileNumber: Int, value: Int, commType: NXPTapLinxApi.CommType?) {
        card.credit(fileNumber, value, translateCommType(commType))
    }

    override fun limitedCredit(fileNumber: Int, value: Int, commType: NXPTapLinxApi.CommType?) {
        card.limitedCredit(fileNumber, value, translateCommType(commType))
    }

    override fun clearRecordFile(fileNumber: Int, commType: NXPTapLinxApi.CommType?) {
        card.clearRecordFile(fileNumber, translateCommType(commType))
    }

    /**
     * The card call takes no communication type here, so commType has no effect on reads, unlike
     * writeData and writeRecord.
     */
    override fun readData(fileNumber: Int, offset: Int, length: Int, commType: NXPTapLinxApi.CommType?): ByteArray {
        return card.readData(fileNumber, offset, length)
    }

    override fun readRecords(fileNo: Int, offsetRecords: Int, noOfRecords: Int, commType: NXPTapLinxApi.CommType?): ByteArray {
        return card.readRecords(fileNo, offsetRecords, noOfRecords)
    }

    override fun writeData(fileNo: Int, offset: Int, data: ByteArray, commType: NXPTapLinxApi.CommType?) {
        card.writeData(fileNo, offset, data, translateCommType(commType))
    }

    /**
     * offsetRecord and data are passed unchanged, and the write stays pending until
     * commitTransaction.
     */
    override fun writeRecord(fileNo: Int, offsetRecord: Int, data: ByteArray, commType: NXPTapLinxApi.CommType?) {
        card.writeRecord(fileNo, offsetRecord, data, translateCommType(commType))
    }

    override fun commitTransaction() {
        card.commitTransaction()
    }

    override fun abortTransaction() {
        card.abortTransaction()
    }
}
