/*
 * Declares card commands grouped as device, authentication, application and file operations. Their
 * default bodies throw OPERATION_NOT_SUPPORTED, so an implementation overrides only the commands
 * its card handles, and callers get that error for the rest. Definitions, communication modes and
 * card details use NXPTapLinxApi types, and authentication keys use KeyData.
 */
package com.alranix.barsy.pos

import com.alranix.barsy.api.NXPTapLinxApi
import com.ralvelor.nfclib.defaultimpl.KeyData

interface NFCCardProxy {
    // device
    fun getCardDetails(): NXPTapLinxApi.CardDetails {throw OPERATION_NOT_SUPPORTED }

    // authentication
    fun setMasterKey(keyBytes: ByteArray, resetDefault: Boolean) {throw OPERATION_NOT_SUPPORTED }
    fun selectApplication(aid: Int) {throw OPERATION_NOT_SUPPORTED }
    /**
     * Takes KeyData, while setMasterKey and changeKey take raw key bytes.
     */
    fun authenticate(keyNo: Int, keyData: KeyData) {throw OPERATION_NOT_SUPPORTED }
    fun getAuthStatus(): String {throw OPERATION_NOT_SUPPORTED }
    /**
     * oldKeyBytes and keyVersion may be null and are passed to the implementation as given.
     */
    fun changeKey(keyNo: Int, oldKeyBytes: ByteArray?, newKeyBytes: ByteArray, keyVersion: Byte?) {throw OPERATION_NOT_SUPPORTED }
    fun format() {throw OPERATION_NOT_SUPPORTED }

    // application
    fun getApplicationIDs(): IntArray {throw OPERATION_NOT_SUPPORTED }
    /**
     * A null def is passed through, so any default application settings are left to the
     * implementation.
     */
    fun createApplication(aid: Int, def: NXPTapLinxApi.AppDef?) {throw OPERATION_NOT_SUPPORTED }
    fun deleteApplication(aid: Int) {throw OPERATION_NOT_SUPPORTED }

    // file
    fun getFileIDs(): ByteArray {TODO() }
    fun createFile(fileNumber: Int, fileDef: NXPTapLinxApi.FileDef) {throw OPERATION_NOT_SUPPORTED }
    fun deleteFile(fileNumber: Int) {throw OPERATION_NOT_SUPPORTED }
    /**
     * debit, credit and limitedCredit share one signature and differ only in the operation the
     * implementation performs.
     */
    fun debit(fileNumber: Int, value: Int, commType: NXPTapLinxApi.CommType?) {throw OPERATION_NOT_SUPPORTED }
    fun credit(fileNumber: Int, value: Int, commType: NXPTapLinxApi.CommType?) {throw OPERATION_NOT_SUPPORTED }
    fun limitedCredit(fileNumber: Int, value: Int, commType: NXPTapLinxApi.CommType?) {throw OPERATION_NOT_SUPPORTED }
    fun clearRecordFile(fileNumber: Int, commType: NXPTapLinxApi.CommType?) {throw OPERATION_NOT_SUPPORTED }
    fun readData(fileNumber: Int, offset: Int, length: Int, commType: NXPTapLinxApi.CommType?): ByteArray {throw OPERATION_NOT_SUPPORTED }
    /**
     * Records are addressed by record offset and record count, while readData uses byte offset and
     * length.
     */
    fun readRecords(fileNo: Int, offsetRecords: Int, noOfRecords: Int, commType: NXPTapLinxApi.CommType?): ByteArray {throw OPERATION_NOT_SUPPORTED }
    fun writeData(fileNo: Int, offset: Int, data: ByteArray, commType: NXPTapLinxApi.CommType?) {throw OPERATION_NOT_SUPPORTED }
    fun writeRecord(fileNo: Int, offsetRecord: Int, data: ByteArray, commType: NXPTapLinxApi.CommType?) {throw OPERATION_NOT_SUPPORTED }
    /**
     * These take no file argument, so they apply to whatever the implementation tracks as pending.
     */
    fun commitTransaction() {throw OPERATION_NOT_SUPPORTED }
    fun abortTransaction() {throw OPERATION_NOT_SUPPORTED }
    fun getValue(fileNumber: Int, commType: NXPTapLinxApi.CommType?): Int {throw OPERATION_NOT_SUPPORTED }

}
