/*
 * Base for tag callbacks. It stores the discovered tag for later reads, and it turns any runtime
 * exception reported to it into an NxpNfcLibException that carries only the message.
 */
package com.ralvelor.nfclib;

import android.nfc.Tag;

import com.ralvelor.nfclib.exceptions.NxpNfcLibException;

abstract class AbstractTagCallback implements TagCallback {
    private Tag tag;

    @Override
    public final void onTagDiscovered(Tag tag) {
        this.tag = tag;
    }

    @Override
    public final void onException(RuntimeException exception)
            throws NxpNfcLibException {
        throw new NxpNfcLibException(exception.getMessage());
    }

    public final Tag getTag() {
        return this.tag;
    }
}
