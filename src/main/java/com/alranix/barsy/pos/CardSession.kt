/*
 * Holds one NFC card session: the promise and card callback, plus tag state set later.
 */
package com.alranix.barsy.pos

import android.nfc.Tag
import com.alranix.barsy.bridge.JSAsyncFunction1
import com.alranix.barsy.bridge.Promise
import com.ralvelor.nfclib.CardType

data class CardSession(val result: Promise<*>, val cardLogic: JSAsyncFunction1<String, Any?>) {
    /**
     * Reading this before it is assigned throws; these mutable fields are not part of data-class
     * equality.
     */
    lateinit var tag: Tag
    var cardType: CardType? = null
    var card: NFCCardProxy? = null
}
