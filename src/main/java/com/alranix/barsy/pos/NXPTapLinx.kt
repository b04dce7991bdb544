/*
 * Bridges JavaScript card logic to NXP contactless cards through the TapLinx library, one card
 * session at a time. executeCardSession takes the session lock, enables reader mode and, when a
 * tag arrives, runs the JavaScript callback on a new thread with the tag's UID. That callback then
 * calls the card methods here, and each one goes through withSessionCard to reach a proxy for the
 * current card, built on first use. Encrypted keys from JavaScript are decrypted through cryptoApi
 * and their raw bytes zeroed after use. A session ends when the callback's promise settles or when
 * cancelCardSession runs; both clear the shared cardSession field and release the lock.
 */
package com.alranix.barsy.pos

import android.util.Log

import com.alranix.barsy.api.NXPTapLinxApi
import com.alranix.barsy.bridge.BridgeException
import com.alranix.barsy.bridge.JSAsyncFunction1
import com.alranix.barsy.bridge.Promise
import com.ralvelor.nfclib.CardType
import com.ralvelor.nfclib.NxpNfcLib
import com.ralvelor.nfclib.defaultimpl.KeyData
import com.ralvelor.nfclib.desfire.DESFireFactory
import com.ralvelor.nfclib.ultralight.UltralightFactory

import javax.crypto.spec.SecretKeySpec
import javax.security.auth.DestroyFailedException

import kotlin.concurrent.thread

import kotlinx.coroutines.sync.Mutex

/**
 * Context string passed to every decryptFromCloud call here, so master, application, new and old
 * keys are all decrypted under the same name.
 */
private const val CRYPTO_NFC_APPS = "nfc-app-key"

class NXPTapLinx(
    override val activity: MainActivity,
    private val cryptoApi: CryptoApi,
) : JSExecutor("nxp"), NXPTapLinxApi {
    /**
     * Used as a busy flag rather than suspended on: executeCardSession takes it with tryLock, and
     * only cleanUp or cancelCardSession release it.
     */
    private val sessionLock = Mutex(locked = false)
    private val nxpLib = NxpNfcLib.getInstance()

    init {
        try {
            // A registration failure is only logged, so construction still succeeds; later reader
            // or card calls are where such a failure would then surface.
            nxpLib.registerActivity(activity, LICENSE_KEY, OFFLINE_LICENSE_KEY)
        }
        catch (t: Throwable) {
            Log.e(TAG, t.toString())
        }
    }

    /**
     * Written on the background thread that starts a session and read from the reader callback,
     * the card-logic thread and bridge calls, hence volatile.
     */
    @Volatile
    private var cardSession : CardSession? = null

    /**
     * Every card operation runs through here on the caller's thread. It requires a started session
     * and caches both the card type and the proxy in the session, so only the first call per tag
     * builds the proxy. Later calls reuse that proxy.
     */
    private fun<T> withSessionCard(block: (NFCCardProxy) -> T) : T {
        // Read once: a cancel on another thread may clear the field meanwhile.
        val cardSession = cardSession
            ?: throw BridgeException("NFC_NO_CARD_SESSION", "NFC session is not started. Did you call 'executeCardSession'?")

        // Determine card type
        if (cardSession.cardType == null) {
            cardSession.cardType = nxpLib.getCardType(cardSession.tag)
        }

        // Instantiate card
        if (cardSession.card == null) {
            val cardType = nxpLib.getCardType(cardSession.tag)
            // Only DESFire EV1 and Ultralight EV1_11 are supported; any other type fails the call
            // with NFC_CARD_NOT_SUPPORTED, and card stays null.
            cardSession.card = when (cardType) {
                CardType.DESFireEV1 -> {
                    NXPDESFireEV1CardProxy(DESFireFactory.getInstance().getDESFire(nxpLib.customModules))
                }
                CardType.UltralightEV1_11 -> {
                    NXPUltralightEV1CardProxy(UltralightFactory.getInstance().getUltralight(nxpLib.customModules))
                }
                else -> {
                    throw BridgeException("NFC_CARD_NOT_SUPPORTED", "Unsupported card presented")
                }
            }
        }

        return block(cardSession.card!!)
    }

    private fun setMasterKey(encryptedMasterKey: String, resetDefault: Boolean) {
        val masterKey = cryptoApi.decryptFromCloud(cloudKey.base64(), encryptedMasterKey.base64(), CRYPTO_NFC_APPS)
        try {
            withSessionCard { it.setMasterKey(masterKey, resetDefault) }
        }
        finally {
            // Runs even if the card write or the session check throws, so the decrypted master key
            // never outlives this call.
            masterKey.fill(0)
        }
    }

    /**
     * A null key means the library default key; any failure, including decryption, is rethrown as
     * NFC_BAD_KEY with the cause attached.
     */
    private fun decryptAppKey(key64Encrypted: String?) : KeyData =
        try {
            val keyBytes =
                if (key64Encrypted == null)
                    defaultNxpKeyBytes
                else
                    cryptoApi.decryptFromCloud(
                        cloudKey.base64(),
                        key64Encrypted.base64(),
                        CRYPTO_NFC_APPS
                    )
            KeyData().also {
                try {
                    it.key = SecretKeySpec(keyBytes, "AES")
                } finally {
                    // SecretKeySpec keeps its own copy of the bytes, so the source array can be
                    // zeroed straight away.
                    keyBytes.fill(0)
                }
            }
        } catch (e: Exception) {
            throw BridgeException("NFC_BAD_KEY", "Can't decrypt application key", e)
        }


    /**
     * Shared end of a session: the reader is switched off first, and even if that throws the
     * session is cleared and the lock released.
     */
    private fun cleanUp() {
        try {
            nxpLib.disableReaderMode()
        }
        catch (e: Exception) {
            Log.w(TAG, "Invocation of disableReaderMode() failed (NXP Error: ${e.message})")
        }
        cardSession = null
        if (sessionLock.isLocked) sessionLock.unlock()
    }

    override fun executeCardSession(cardLogic: JSAsyncFunction1<String, Any?>): Promise<Any?> {
        // A lock still held from an earlier session is force-cancelled, which rejects that
        // session's promise, before the new one is queued.
        if (sessionLock.isLocked) {
            Log.w(TAG, "Previous session lock found. Cleaning up...")
            cancelCardSession()
        }

        return doInBackground { promise ->

            if (!sessionLock.tryLock()) {
                // The logic is closed here because it will never be called for this session.
                cardLogic.close()
                promise.reject(RuntimeException("Another card session is pending"))
                return@doInBackground
            }

            // Set before reader mode starts so the tag callback and the card methods find the
            // session.
            cardSession = CardSession(promise, cardLogic)

            try {
                nxpLib.enableReaderMode(50,
                    { tag ->
                        cardSession!!.tag = tag

                        thread {
                            // Lowercase two-digit hex per byte with no separator; for example, id
                            // bytes 0x04, 0xA1, 0x3F give "04a13f".
                            val uid = tag.id.joinToString(separator = "") { "%02x".format(it) }
                            // Runs on its own thread so the JavaScript logic, which calls back
                            // into the card methods, does not hold up the reader callback.
                            cardLogic.callAndClose(uid)
                                // A session cancelled meanwhile was cleaned up by the cancel; a
                                // newer session is not this logic's to clean up.
                                .then { result ->
                                    if (cardSession?.result === promise) cleanUp()
                                    // The session is torn down before the result is passed on, so
                                    // JavaScript awaiting it can start a new session right away.
                                    promise.resolve(result)
                                }
                                .catch { e ->
                                    if (cardSession?.result === promise) cleanUp()
                                    promise.reject(e)
                                }
                        }

                    },
                    3)
            }
            catch (e: Exception) {
                // Reader mode could not start: the promise is rejected, the logic closed and the
                // lock released so a retry is possible.
                promise.reject(
                    BridgeException(
                        "NFC_NOT_AVAILABLE",
                        "Invocation of enableReaderMode() failed (NXP Error: ${e.message})"
                    )
                )
                cardLogic.close()
                cleanUp()
            }
        }
    }

    /**
     * Does nothing when no session holds the lock. Otherwise it closes the logic and rejects its
     * promise with NFC_SESSION_CANCELLED, then clears the session. A card-logic callback still
     * running afterwards sees a different session, or none, and skips cleanUp.
     */
    override fun cancelCardSession() {
        if (sessionLock.isLocked) {
            try {
                nxpLib.disableReaderMode()
            } catch (e: java.lang.Exception) {
                Log.w(TAG, "Invocation of disableReaderMode() failed (NXP Error: ${e.message})")
            }
            cardSession?.cardLogic?.close()
            cardSession?.result?.reject(BridgeException("NFC_SESSION_CANCELLED","cancelCardSession invoked"))
            cardSession = null
            sessionLock.unlock()
        }
    }

    /**
     * Needs only the tag, not a built proxy, so it answers even for card types withSessionCard
     * rejects; the type is cached for later calls.
     */
    override fun getCardType() : String {
        val cardSession = cardSession
            ?: throw BridgeException("NFC_NO_CARD_SESSION", "NFC session is not started. Did you call 'executeCardSession'?")
        if (cardSession.cardType == null) {
            cardSession.cardType = nxpLib.getCardType(cardSession.tag)
        }
        return cardSession.cardType!!.name
    }

    // Master Key Management ********************

    override fun initializeMasterKey(encryptedMasterKey: String) {
        // false and true are passed on as the proxy's resetDefault flag, the only difference
        // between initialize and reset.
        setMasterKey(encryptedMasterKey, false)
    }

    override fun resetMasterKey(encryptedMasterKey: String) {
        setMasterKey(encryptedMasterKey, true)
    }

    // Authentication ***************************

    override fun getCardDetails(): NXPTapLinxApi.CardDetails = withSessionCard { it.getCardDetails() }

    override fun selectApplication(aid: Int) = withSessionCard { it.selectApplication(aid) }

    override fun authenticate(keyNo: Int, key64Encrypted: String?) {
        // Decrypted before the session check, so a bad key reports NFC_BAD_KEY even without a
        // session.
        val appKey = decryptAppKey(key64Encrypted)
        try {
            withSessionCard { it.authenticate(keyNo, appKey) }
        }
        finally {
            // The key is destroyed whether or not authentication succeeded.
            destroyKeyMaterial(appKey)
        }
    }

    override fun getAuthStatus() : String =  withSessionCard { it.getAuthStatus() }

    // Application Key Management ***************

    /**
     * Changes a single key.
     * @param newKey64Encrypted New key
     */
    override fun changeKey(keyNo: Int, newKey64Encrypted: String, oldKey64Encrypted: String?, keyVersion: Byte?) {
        // Nested try blocks zero each decrypted key even if decrypting the other one or the card
        // call throws. Without an old key null is passed to the proxy, and a missing version
        // becomes 0.
        val newKey = cryptoApi.decryptFromCloud(cloudKey.base64(), newKey64Encrypted.base64(), CRYPTO_NFC_APPS)
        try {
            val oldKey =
                if (oldKey64Encrypted != null) cryptoApi.decryptFromCloud(cloudKey.base64(), oldKey64Encrypted.base64(), CRYPTO_NFC_APPS)
                else null
            try {
                withSessionCard { it.changeKey(keyNo, oldKey, newKey, keyVersion ?: 0) }
            }
            finally {
                oldKey?.fill(0)
            }
        }
        finally {
            newKey.fill(0)
        }
    }

    override fun format() = withSessionCard { it.format() }

    override fun getApplicationIDs() = withSessionCard { it.getApplicationIDs() }

    override fun createApplication(aid: Int, def: NXPTapLinxApi.AppDef?)
        = withSessionCard { it.createApplication(aid, def) }

    override fun deleteApplication(aid: Int)
        = withSessionCard { it.deleteApplication(aid) }

    override fun createFile(fileNumber: Int, def: NXPTapLinxApi.FileDef)
        = withSessionCard { it.createFile(fileNumber, def) }

    override fun getFileIDs() = withSessionCard { it.getFileIDs() }

    override fun deleteFile(fileNumber: Int) = withSessionCard { it.deleteFile(fileNumber) }

    override fun getValue(fileNumber: Int, commType: NXPTapLinxApi.CommType?) = withSessionCard { it.getValue(fileNumber, commType) }

    override fun debit(fileNumber: Int, value: Int, commType: NXPTapLinxApi.CommType?)
        = withSessionCard { it.debit(fileNumber, value, commType) }

    override fun credit(fileNumber: Int, value: Int, commType: NXPTapLinxApi.CommType?)
        = withSessionCard { it.credit(fileNumber, value, commType) }

    override fun limitedCredit(fileNumber: Int, value: Int, commType: NXPTapLinxApi.CommType?)
        = withSessionCard { it.limitedCredit(fileNumber, value, commType) }

    override fun clearRecordFile(fileNumber: Int, commType: NXPTapLinxApi.CommType?)
        = withSessionCard { it.clearRecordFile(fileNumber, commType) }

    override fun readData(
        fileNumber: Int,
        offset: Int,
        length: Int,
        commType: NXPTapLinxApi.CommType?
    ): String = withSessionCard {
        // The card's bytes are returned to JavaScript as base64 text.
        it.readData(fileNumber, offset, length, commType).base64()
    }

    override fun readRecords(
        fileNo: Int,
        offsetRecords: Int,
        noOfRecords: Int,
        commType: NXPTapLinxApi.CommType?
    ): String = withSessionCard {
        it.readRecords(fileNo, offsetRecords, noOfRecords, commType).base64()
    }

    override fun writeData(
        fileNo: Int,
        offset: Int,
        data64: String,
        commType: NXPTapLinxApi.CommType?
    ) = withSessionCard { it.writeData(fileNo, offset, data64.base64(), commType) }

    override fun writeRecord(
        fileNo: Int,
        offsetRecord: Int,
        data64: String,
        commType: NXPTapLinxApi.CommType?
    ) = withSessionCard { it.writeRecord(fileNo, offsetRecord, data64.base64(), commType) }

    override fun commitTransaction() = withSessionCard { it.commitTransaction() }
    override fun abortTransaction() = withSessionCard { it.abortTransaction() }

    companion object {
        private const val LICENSE_KEY = "TAPLINX_LICENSE_KEY_PLACEHOLDER"
        private const val OFFLINE_LICENSE_KEY = "TAPLINX_OFFLINE_LICENSE_KEY_PLACEHOLDER"
        internal val defaultNxpKeyBytes = byteArrayOf(
            0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00
        )
        private val TAG = NXPTapLinx::class.java.name

        /**
         * Destroys only a SecretKeySpec not yet destroyed. A DestroyFailedException is logged
         * rather than thrown, so the finally blocks that call this never replace an earlier
         * exception.
         */
        internal fun destroyKeyMaterial(keyData: KeyData) {
            val key = keyData.key
            try {
                if (key is SecretKeySpec && !key.isDestroyed) {
                    key.destroy()
                }
            }
            catch(e: DestroyFailedException) {
                Log.w(TAG, "Could not destroy secret key")
            }
        }
    }
}
