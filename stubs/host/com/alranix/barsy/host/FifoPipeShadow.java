// Stand-in for the phone's pipes. Robolectric's ParcelFileDescriptor.createPipe gives a plain
// file, whose reader meets end-of-stream as soon as it has caught up with the writer; this shadow
// makes a real pipe (a FIFO), whose reader waits for data. The Datecs devices' streams need it;
// robolectric.properties names it.
package com.alranix.barsy.host;

import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.UUID;

@Implements(ParcelFileDescriptor.class)
public class FifoPipeShadow extends ShadowParcelFileDescriptor {

    @Implementation
    protected static ParcelFileDescriptor[] createPipe() throws IOException {
        File fifo = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("fifo").toFile(),
                UUID.randomUUID().toString());
        try {
            if (new ProcessBuilder("mkfifo", fifo.getPath()).inheritIO().start().waitFor() != 0) {
                throw new IOException("mkfifo failed for " + fifo);
            }
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        }
        // The write end is opened read-write, which does not wait for a reader; with it open, the
        // read end's open does not wait either. The FIFO stays (in the temporary directory), so
        // dup() opens it again: a copy of the end, as binder hands a service.
        ParcelFileDescriptor write = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE);
        ParcelFileDescriptor read = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_ONLY);
        return new ParcelFileDescriptor[] {read, write};
    }
}
