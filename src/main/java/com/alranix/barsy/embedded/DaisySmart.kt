/*
 * Exposes a fiscal service, reached as an Android bound service over Messenger IPC, as a managed
 * device. probe registers a driver only when the service package is installed. open stores the
 * handler and binds. writeSync waits for the binder, sends the buffer as a JSON string in a
 * Message and returns without waiting for an answer. Replies arrive on the main looper through
 * replyMessenger and reach the handler framed between the bytes 2 and 3. The service future is
 * replaced on every new bind, unbind, disconnect or failed send, so each wait sees the current
 * connection attempt, and bind and unbind are serialized on the instance.
 */
package com.alranix.barsy.embedded

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.util.Log
import com.alranix.barsy.api.BarsyManagedDevice
import com.alranix.barsy.api.BarsyManagedDeviceDriver
import com.alranix.barsy.api.BarsyManagedDeviceHandler
import com.alranix.barsy.api.EmbeddedDeviceDriver
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class DaisySmart private constructor(private val ctx : Context, override val device : BarsyManagedDevice) : BarsyManagedDeviceDriver,
    EmbeddedDeviceDriver {
    private var handler : BarsyManagedDeviceHandler? = null

    override fun open(handler: BarsyManagedDeviceHandler, params: Map<String, String>) {
        this.handler = handler
        // A missing or non-numeric 'timeout' param falls back to 5000 ms; this value is used only
        // when writeSync gets a timeout of 0 or less.
        bindTimeout = params["timeout"]?.toLongOrNull() ?: DEFAULT_BIND_TIMEOUT

        bind()
    }

    override fun close() {
        unbind()
        handler = null
    }

    override val deviceSerialNumber: String?
        get() = null

    override fun writeSync(buffer: ByteArray, timeoutMillis: Int): Int {
        // Before open or after close nothing is sent and 0 is returned.
        if (handler == null) {
            return 0
        }

        // Blocks until the service is connected, rebinding first when needed; a timeout becomes
        // IllegalStateException, while a future that has failed makes the get throw
        // ExecutionException.
        val service = awaitService(timeoutMillis.toLong())
        val msg = Message.obtain(null, MSG_JSON)
        val bundle = Bundle()
        // The bytes are decoded with the platform default charset, which is UTF-8 on Android.
        bundle.putString(KEY_JSON, String(buffer))
        msg.data = bundle
        msg.replyTo = replyMessenger
        try {
            service.send(msg)
        } catch (e: RemoteException) {
            // The dead messenger is dropped; bound stays true, so the next write waits on this
            // fresh future until onServiceConnected completes it.
            this.service = CompletableFuture()
            throw IllegalStateException("Fiscal service is not reachable", e)
        }

        // The full length is reported as soon as the message is sent; any reply comes later
        // through replyMessenger.
        return buffer.size
    }

    /**
     * Runs on the main thread, and returning true marks each message as handled. Example: a reply
     * json of {} reaches the handler as the bytes 2, '{', '}', 3.
     */
    private val replyMessenger = Messenger(Handler(Looper.getMainLooper()){ msg ->
        val bundle = msg.data
        val json = bundle?.getString(KEY_JSON)
        if (json == null) {
            Log.w(TAG, "Reply without 'json' (what=${msg.what})")
        } else {
            handler?.dataReceived(device.id, byteArrayOf(2) + json.toByteArray() + byteArrayOf(3))
        }

        true
    })

    private var bindTimeout: Long = DEFAULT_BIND_TIMEOUT

    @Volatile
    private var bound = false
    /**
     * Replaced rather than reset because a CompletableFuture completes only once; volatile so
     * callers on other threads see the newest instance.
     */
    @Volatile
    private var service: CompletableFuture<Messenger> = CompletableFuture()

    private val connection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            Log.i(TAG, "Connected to $name")
            val proxy = Messenger(binder)
            // If the current future is already done, for example failed, a new completed one
            // replaces it so later waiters get this proxy.
            if (!service.complete(proxy)) {
                service = CompletableFuture.completedFuture(proxy)
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            Log.w(TAG, "Disconnected from $name")
            // The binding is kept, so when the system reconnects, onServiceConnected completes
            // this new future.
            service = CompletableFuture()
        }

        override fun onBindingDied(name: ComponentName) {
            Log.w(TAG, "Binding died for $name, rebinding")
            // unbind clears bound, so the following bind starts a new binding instead of returning
            // early.
            unbind()
            bind()
        }

        override fun onNullBinding(name: ComponentName) {
            Log.e(TAG, "$name returned a null binder")
            unbind()
            // The failure lands on the fresh future that unbind just created; because bound is now
            // false, the next awaitService rebinds and replaces it.
            service.completeExceptionally(IllegalStateException("Fiscal service returned a null binder"))
        }
    }

    private fun bind() {
        synchronized(this) {
            if (!bound) {
                // A finished future, whether it succeeded or failed, belongs to an earlier
                // binding, so this attempt gets a new one.
                if (service.isDone) {
                    service = CompletableFuture()
                }

                val intent = Intent(SERVICE_ACTION).setPackage(SERVICE_PACKAGE)
                // BIND_AUTO_CREATE starts the service if it is not running; a false result means
                // the system could not bind.
                bound = ctx.bindService(intent, connection, Context.BIND_AUTO_CREATE)
                if (!bound) {
                    // Failing the future lets a waiter throw at once instead of waiting out the
                    // timeout.
                    service.completeExceptionally(IllegalStateException("Can't bind to $SERVICE_PACKAGE"))
                    Log.e(TAG, "bindService() to $SERVICE_PACKAGE failed")
                }
            }
        }
    }

    private fun unbind() {
        synchronized(this) {
            if (bound) {
                try {
                    ctx.unbindService(connection)
                } catch (e: IllegalArgumentException) {
                    // Unbinding a connection the system no longer holds is only logged, and the
                    // state is still reset below.
                    Log.w(TAG, "unbindService() on an unregistered connection", e)
                }
                bound = false
                service = CompletableFuture()
            }
        }
    }

    private fun awaitService(timeoutMillis: Long): Messenger {
        // Rebinds after close, after a null binder, or after a bind that failed, since each leaves
        // bound false or the future failed.
        if (!bound || service.isCompletedExceptionally) {
            bind()
        }

        // Example: writeSync(buf, 0) with no 'timeout' param waits up to 5000 ms, while
        // writeSync(buf, 200) waits 200 ms.
        val timeout = if (timeoutMillis > 0) timeoutMillis else bindTimeout
        return try {
            service[timeout, TimeUnit.MILLISECONDS]
        } catch (e: TimeoutException) {
            throw IllegalStateException(
                "Fiscal service $SERVICE_PACKAGE did not connect within ${timeout}ms",
                e
            )
        }
    }

    companion object {
        private const val TAG = "DaisySmart"
        private const val DEFAULT_BIND_TIMEOUT = 5000L
        private const val KEY_JSON = "json"
        private const val MSG_JSON = 1
        const val SERVICE_ACTION = "com.android.fiscalservice.fiscalapp.FiscalService.BIND"
        const val SERVICE_PACKAGE = "com.android.fiscalservice.fiscalapp"

        /**
         * Registers a driver under its device id only if the service package is installed; any
         * other failure is logged and nothing is registered. The application context is used so
         * the driver is not tied to the lifetime of the caller's context.
         */
        fun probe(ctx : Context, registry: MutableMap<String, EmbeddedDeviceDriver>) {
            try {
                val info = ctx.packageManager.getPackageInfo(SERVICE_PACKAGE, 0)
                Log.i(TAG, "Found Daisy fiscal service: ${info.versionName}")
                val device = BarsyManagedDevice.fromEmbeddedDevice(
                    "daisy/smart",
                    "Daisy",
                    "Embedded Fiscal Printer",
                    ""
                )
                val driver = DaisySmart(ctx.applicationContext, device)
                registry[driver.device.id] = driver
            } catch (_: PackageManager.NameNotFoundException) {
                // No fiscal service; nothing to register.
            } catch (e: Throwable) {
                Log.e(TAG, "Driver initialization failed", e)
            }
        }
    }
}
