/*
 * Joins the pipe read end and the service-supplied descriptor as plain streams for exchanging
 * bytes with the fiscal service, and closes both together.
 */
package com.android.fiscal;

import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FiscalSocket {

    private final InputStream mInputStream;
    private final OutputStream mOutputStream;

    FiscalSocket(ParcelFileDescriptor in, ParcelFileDescriptor out) {
        // Auto-close streams close their ParcelFileDescriptor when the stream closes, so close()
        // releases both descriptors.
        mInputStream = new ParcelFileDescriptor.AutoCloseInputStream(in);
        mOutputStream = new ParcelFileDescriptor.AutoCloseOutputStream(out);
    }

    public InputStream getInputStream() {
        return mInputStream;
    }

    public OutputStream getOutputStream() {
        return mOutputStream;
    }

    /**
     * Both closes are attempted even if the first one fails, and errors are swallowed. The thread
     * then sleeps 50 ms before returning. Synchronization stops two callers from running this
     * sequence at the same time.
     */
    public synchronized void close() {
        try {
            mInputStream.close();
        } catch (IOException ignored) {
        }
        try {
            mOutputStream.close();
        } catch (IOException ignored) {
        }
        SystemClock.sleep(50);
    }
}
