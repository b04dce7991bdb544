/*
 * Finds which payment apps are installed, wraps each one found in a device driver, and routes
 * requests and activity results between the driver's caller and the matching provider. initialize
 * must run first: it registers the activity-result launchers and fills activeProviders. probe then
 * publishes the drivers into a registry. open attaches a caller's handler, and replies reach that
 * handler until close clears it.
 */
package com.alranix.barsy.softpos

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.alranix.barsy.api.BarsyManagedDevice
import com.alranix.barsy.api.BarsyManagedDeviceHandler
import com.alranix.barsy.api.EmbeddedDeviceDriver
import com.alranix.barsy.pos.MainActivity

// It maps multiple SoftPOS providers to individual devices
object SoftPos {
    /**
     * Each entry is a package name or app-link URI, the provider kind used by initialize, and the
     * display name of the device.
     */
    private val supportedProviders = listOf(
        Triple("bg.borica.bpos", "phos", "Borica SoftPOS"),
        Triple("bg.unicreditbulbank.epos", "phos", "Unicredit Bulbank SoftPOS"),
        Triple("cloud.phos.bgpostbank", "phos", "Postbank SmartPOS"),
        Triple("bg.dskbank.dskpos", "renvilix", "DSK Bank"),
        Triple("vivapayclient://pay/v1", "viva", "Viva.com"),
        Triple("myposapi://glass/1.0", "mypos", "MyPOS Glass"),
        Triple("com.onlineservices.soft_pos_bridge", "daisy", "Daisy Payment Bridge")
    )

    /**
     * Keys are the package ids from initialize; each triple holds the provider, its driver, and
     * the handler set by open, which is null while the device is closed. Because the key type is
     * nullable, a device id that fails to match simply misses.
     */
    private val activeProviders = hashMapOf<String?, Triple<SoftPosProvider?, SoftPosDeviceDriver?,
            BarsyManagedDeviceHandler?>>()

    /**
     * Only ids of the form embedded:softpos/<id> match, and group 1 is then used as the
     * activeProviders key.
     */
    private val packageIdMatcher = Regex("embedded:softpos/(.+)")

    /**
     * The callback captures deviceId, so each activity result is routed back to the provider that
     * launched it.
     */
    private fun createIntentLauncher(activity: MainActivity, deviceId: String): ActivityResultLauncher<Intent> {
        return activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult())
        { activityResultHandler(deviceId, it) }
    }

    fun initialize(activity: MainActivity) {
        for (entry in supportedProviders) {
            val packageId: String? = if (':' in entry.first) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(entry.first))
                if (intent.resolveActivity(activity.packageManager) != null) {
                    entry.first.substringBefore(':')
                } else {
                    null
                }
            } else if (activity.packageManager.getLaunchIntentForPackage(entry.first) != null) {
                entry.first
            } else {
                null
            }

            if (packageId != null) {
                val device = BarsyManagedDevice.fromEmbeddedDevice(
                    "softpos/$packageId", "SoftPOS",
                    entry.third, "n/a"
                )
                // An unknown kind throws and stops initialize for every entry after it.
                val provider = when (entry.second) {
                    "phos" -> Phos(entry.first, createIntentLauncher(activity, device.id))
                    "renvilix" -> Renvilix(activity.applicationContext, entry.first)
                    "viva" -> Viva(activity.applicationContext)
                    "daisy" -> DaisySoftPosBridge(createIntentLauncher(activity, device.id))
                    "mypos" -> MyPosGlass(activity.applicationContext)

                    else -> throw IllegalArgumentException("Unsupported SoftPOS provider")
                }
                activeProviders.put(
                    packageId, Triple(
                        provider, SoftPosDeviceDriver(
                            device,
                            SoftPos
                        ), null
                    )
                )
            }
        }
    }

    fun probe(registry: MutableMap<String, EmbeddedDeviceDriver>) {
        for ((_, v) in activeProviders) {
            registry[v.second!!.device.id] = v.second!!
        }
    }

    private fun matchPackageId(deviceId: String): String? {
        return packageIdMatcher.matchEntire(deviceId)?.groupValues?.get(1)
    }

    /**
     * Unknown ids are ignored. The handler is stored so that activityResultHandler can also reach
     * this caller.
     */
    internal fun open(deviceId: String, handler: BarsyManagedDeviceHandler, params: Map<String, String>) {
        val packageId = matchPackageId(deviceId)
        val (provider, driver, _) = activeProviders[packageId] ?: Triple(
            null, null, null)
        if (packageId !== null && provider !== null && driver !== null) {
            provider.setHandler(object : SoftPosResponseHandler {
                override fun dataReceived(data: ByteArray) {
                    handler.dataReceived(deviceId, data)
                }
            })
            provider.setParams(params)
            activeProviders[packageId] = Triple(provider, driver, handler)
        }
    }

    /**
     * The entry stays in place for a later open; activity results that arrive after close are
     * dropped.
     */
    fun close(deviceId: String) {
        val packageId = matchPackageId(deviceId)
        val (provider, driver, _) = activeProviders[packageId] ?: Triple(
            null, null, null)
        if (packageId !== null && provider !== null && driver !== null) {
            provider.setHandler(null)
            activeProviders[packageId] = Triple(provider, driver, null)
        }
    }

    /**
     * Unlike open and close, an unknown id throws NullPointerException here. The full buffer
     * length is reported as written, whatever the provider does with it.
     */
    @Throws(ClassNotFoundException::class, IllegalAccessException::class, NoSuchMethodException::class)
    fun sendData(deviceId: String, buffer: ByteArray): Int {
        val packageId = matchPackageId(deviceId)
        val (provider, _, _) = activeProviders[packageId]!!
        provider!!.handleRequest(buffer)
        return buffer.size
    }

    fun getProviderSerialNumber(deviceId: String): String? {
        val packageId = matchPackageId(deviceId)
        return activeProviders[packageId]?.first?.getSerialNumber()
    }

    /**
     * With RESULT_OK and data, the response is decoded only while a handler is open, and a null
     * response is skipped. Any other outcome goes to handleIntentFailure, whose default returns
     * null, so nothing is sent.
     */
    private fun activityResultHandler(deviceId: String, result: ActivityResult) {
        val packageId = matchPackageId(deviceId)
        val (provider, driver, handler) = activeProviders[packageId] ?: Triple(
            null, null, null)
        if (result.resultCode == Activity.RESULT_OK &&
            result.data !== null) {
            if (handler !== null) {
                provider!!.handleIntentResponse(result.data)?.let { handler.dataReceived(driver!!.device.id, it) }
            }
        } else if (provider !== null) {
            provider.handleIntentFailure(result.resultCode, result.data)?.let { data ->
                handler?.dataReceived(driver!!.device.id, data)
            }
        }
    }
}
