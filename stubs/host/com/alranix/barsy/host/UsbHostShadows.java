// Stand-in for the phone's USB host stack under Robolectric, which has no USB I/O of its own: the
// kernel's device numbering, the system's permission dialog (the user answers
// UsbDevices.userGrants) and the transfers of a UsbDeviceConnection and its UsbRequests, each
// handed to the device model (UsbDevices.Model) plugged in under the device's name.
// robolectric.properties names the four shadows.
package com.alranix.barsy.host;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

public class UsbHostShadows {

    /** The system's permission dialog: the user answers with UsbDevices.userGrants. */
    @Implements(UsbManager.class)
    public static class Manager extends ShadowUsbManager {
        @Resetter
        public static void reset() {
            ShadowUsbManager.reset();
        }

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pi) {
            boolean granted = UsbDevices.INSTANCE.getUserGrants();
            if (granted) grantPermission(device);
            try {
                pi.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                        .putExtra(UsbManager.EXTRA_DEVICE, device)
                        .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
            } catch (PendingIntent.CanceledException ignored) {
            }
        }
    }

    /** The kernel's number of a device: bus * 1000 + address, from "/dev/bus/usb/BBB/DDD". */
    @Implements(UsbDevice.class)
    public static class Device {
        @Implementation
        protected static int getDeviceId(String name) {
            String[] parts = name.split("/");
            return Integer.parseInt(parts[parts.length - 2]) * 1000 + Integer.parseInt(parts[parts.length - 1]);
        }
    }

    @Implements(UsbDeviceConnection.class)
    public static class Connection {
        @RealObject private UsbDeviceConnection real;
        /** Requests the device has completed (or that were cancelled), for requestWait. */
        final LinkedBlockingQueue<UsbRequest> completed = new LinkedBlockingQueue<>();

        UsbDevices.Model model() {
            UsbDevice device = ReflectionHelpers.getField(real, "mDevice");
            return UsbDevices.INSTANCE.model(device);
        }

        @Implementation
        protected byte[] getRawDescriptors() {
            return model().descriptors();
        }

        @Implementation
        protected boolean claimInterface(UsbInterface intf, boolean force) {
            return model().claim(intf.getId(), true);
        }

        @Implementation
        protected boolean releaseInterface(UsbInterface intf) {
            return model().claim(intf.getId(), false);
        }

        @Implementation
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
            return model().control(requestType, request, value, index, buffer, 0, length);
        }

        @Implementation
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length, int timeout) {
            return model().control(requestType, request, value, index, buffer, offset, length);
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            return model().bulkOut(endpoint.getAddress(), buffer, offset, length);
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }

        /** Waits for a completed request; null when the waiting thread is interrupted. */
        @Implementation
        protected UsbRequest requestWait() {
            try {
                return completed.take();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }

        @Implementation
        protected UsbRequest requestWait(long timeout) throws TimeoutException {
            try {
                UsbRequest request = completed.poll(timeout, TimeUnit.MILLISECONDS);
                if (request == null) throw new TimeoutException();
                return request;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }

        @Implementation
        protected void close() {
            model().setClosed(true);
        }
    }

    /** A read queued on an IN endpoint; the device model fills it when it has a packet. */
    @Implements(UsbRequest.class)
    public static class Request {
        @RealObject private UsbRequest real;
        private Connection connection;

        @Implementation
        protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
            ReflectionHelpers.setField(real, "mEndpoint", endpoint);
            this.connection = Shadow.extract(connection);
            return true;
        }

        @Implementation
        protected boolean queue(ByteBuffer buffer) {
            connection.model().queue(real, buffer);
            return true;
        }

        @Implementation
        protected boolean queue(ByteBuffer buffer, int length) {
            return queue(buffer);
        }

        /** The cancelled request is handed back by requestWait, as on the phone. */
        @Implementation
        protected boolean cancel() {
            if (connection != null && connection.model().cancel(real)) connection.completed.add(real);
            return true;
        }

        @Implementation
        protected void close() {
            cancel();
        }

        void complete() {
            connection.completed.add(real);
        }
    }
}
