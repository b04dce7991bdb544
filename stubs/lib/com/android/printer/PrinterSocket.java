// Stand-in for the Datecs terminal's printer library (com.android.printer): the printer's stream
// pair.
package com.android.printer;

import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The printer's replies (input) and the bytes sent to it (output), each over its own descriptor.
 */
public class PrinterSocket {
    private final InputStream mInputStream;
    private final OutputStream mOutputStream;

    PrinterSocket(ParcelFileDescriptor in, ParcelFileDescriptor out) {
        mInputStream = new ParcelFileDescriptor.AutoCloseInputStream(in);
        mOutputStream = new ParcelFileDescriptor.AutoCloseOutputStream(out);
    }

    public InputStream getInputStream() {
        return mInputStream;
    }

    public OutputStream getOutputStream() {
        return mOutputStream;
    }

    public void close() {
        try {
            mInputStream.close();
        } catch (IOException ignored) {
        }
        try {
            mOutputStream.close();
        } catch (IOException ignored) {
        }
    }
}
