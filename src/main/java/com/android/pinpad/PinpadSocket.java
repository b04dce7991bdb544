/*
 * Wraps an input and an output ParcelFileDescriptor as streams for exchanging bytes with the
 * pinpad service, and closes both together.
 */
package com.android.pinpad;

import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PinpadSocket {
    private InputStream mInputStream;
    private OutputStream mOutputStream;

    PinpadSocket(ParcelFileDescriptor in, ParcelFileDescriptor out) {
        // The auto-close wrappers take over the descriptors, so closing a stream also closes its
        // descriptor.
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
     * The output close is attempted even if the input close fails, and errors are swallowed. The
     * thread then sleeps 50 ms before returning.
     */
    public void close() {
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
