// Stand-in for an RFCOMM link to the bonded SPP device (BluetoothSpp) under Robolectric: connect()
// opens a loopback, so what the app writes to the socket comes back from its input stream; close()
// ends both, which wakes a blocked read. robolectric.properties names it.
package com.alranix.barsy.host;

import android.bluetooth.BluetoothSocket;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BluetoothSocket.class)
public class SppSocketShadow {
    private Pipe loop;

    @Implementation
    protected synchronized void connect() throws IOException {
        loop = Pipe.open();
    }

    @Implementation
    protected synchronized boolean isConnected() {
        return loop != null && loop.sink().isOpen();
    }

    @Implementation
    protected synchronized InputStream getInputStream() throws IOException {
        if (loop == null) throw new IOException("socket not connected");
        return Channels.newInputStream(loop.source());
    }

    @Implementation
    protected synchronized OutputStream getOutputStream() throws IOException {
        if (loop == null) throw new IOException("socket not connected");
        return Channels.newOutputStream(loop.sink());
    }

    @Implementation
    protected synchronized void close() throws IOException {
        if (loop != null) {
            loop.sink().close();
            loop.source().close();
        }
    }
}
