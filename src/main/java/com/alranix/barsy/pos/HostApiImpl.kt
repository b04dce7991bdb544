/*
 * Implements the host side of the page-script bridge, registered under the name "host". It covers
 * host registration and encryption, home page and customer display control, socket forwarding,
 * kiosk mode and a device status snapshot. Binary values cross the bridge as URL-safe base64 text.
 * registerHost stores host_id and cloud_key in default shared preferences. setCloudKey requires
 * host_id, and the cloud encrypt and decrypt calls read cloud_key through the inherited cloudKey
 * getter, so registerHost must run first; unregisterHost clears both entries. Display changes are
 * posted with runOnUiThread.
 */
package com.alranix.barsy.pos

import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.NfcManager
import android.os.BatteryManager
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.telephony.TelephonyManager
import androidx.preference.PreferenceManager
import com.google.gson.JsonElement
import com.alranix.barsy.api.HostApi
import com.alranix.barsy.bridge.BridgeException
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Collections
import kotlin.text.Charsets

/**
 * Label passed to every encryptToCloud and decryptFromCloud call in this class, including the host
 * ID check in setCloudKey.
 */
private const val CHAN_APP_DATA = "cloud-data-exchange"

/**
 * The bridge name "host" goes to JSExecutor, and activity supplies the preferences that cloudKey
 * reads.
 */
class HostApiImpl(override val activity: MainActivity, private val cryptoApi: CryptoApi) : JSExecutor("host"), HostApi {

    /**
     * Output is unpadded URL-safe base64: for example, 16 bytes (128 bits) become 22 characters.
     */
    override fun secureRandomBytes(size: Int): String
            = base64(cryptoApi.randomBytes(size))

    /**
     * The host key is generated before the IDs are stored, and the returned string is its encoded
     * public key. apply updates memory at once but writes to disk asynchronously.
     */
    override fun registerHost(hostId: String, cloudPublicKey64: String): String {
        val hostPublicKey = cryptoApi.generateHostKey()
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("host_id", hostId)
                .putString("cloud_key", cloudPublicKey64)
                .apply()
        return base64(hostPublicKey)
    }

    /**
     * The new key is accepted only if the host ID encrypted under it decrypts to the stored
     * host_id. Decryption uses the incoming key, not the stored one.
     */
    override fun setCloudKey(cloudPublicKey64: String, encryptedHostId64: String) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        val existingHostId = prefs.getString("host_id", null)
                ?: throw BridgeException("HOST_NOT_REGISTERED", "Host ID is not found. Has this host got registered?")

        val receivedHostId = String(cryptoApi.decryptFromCloud(base64(cloudPublicKey64), base64(encryptedHostId64), CHAN_APP_DATA))
        // On a mismatch the method throws, and the stored cloud_key stays unchanged.
        if (existingHostId != receivedHostId) {
            throw RuntimeException("Host ID verification failed")
        }

        // update cloud public key
        prefs.edit().putString("cloud_key", cloudPublicKey64).apply()
    }

    /**
     * After this, cloudKey and setCloudKey throw HOST_NOT_REGISTERED until registerHost runs
     * again.
     */
    override fun unregisterHost() {
        cryptoApi.destroyHostKey()
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .remove("host_id")
                .remove("cloud_key")
                .apply()
    }

    /**
     * Kotlin's toByteArray encodes as UTF-8, which matches the UTF-8 decoding in localDecrypt.
     */
    override fun localEncrypt(message: String): String
            = base64(cryptoApi.localEncrypt(message.toByteArray()))

    override fun localDecrypt(cipherText64: String): String
            = cryptoApi.localDecrypt(base64(cipherText64)).toString(Charsets.UTF_8)

    /**
     * The cloudKey getter throws HOST_NOT_REGISTERED before any crypto call when no key is stored.
     */
    override fun cloudEncrypt(message: String): String =
            base64(cryptoApi.encryptToCloud(base64(cloudKey), message.toByteArray(), CHAN_APP_DATA))

    override fun cloudDecrypt(cipherText64: String): String =
            cryptoApi.decryptFromCloud(base64(cloudKey), base64(cipherText64), CHAN_APP_DATA).toString(Charsets.UTF_8)

    /**
     * setHomePage runs on the calling thread and its result is returned. Only the page reload is
     * posted to the UI thread.
     */
    override fun setHomePageUrl(url: String?) = activity.setHomePage(url).also {
        activity.runOnUiThread { activity.loadHomePage() }
    }

    /**
     * The JSON is serialised with toString before the activity receives it.
     */
    override fun sendToSocket(payload: JsonElement) = activity.sendToSocket(payload.toString())

    override fun setSocketIdent(payload: JsonElement) = activity.setSocketIdent(payload.toString())

    /**
     * A null url is passed through unchanged. Without a customer display the call does nothing.
     */
    override fun setCustomerDisplayUrl(url: String?) {
        activity.runOnUiThread { activity.customerDisplay?.loadHomePage(url) }
    }

    override fun setCustomerDisplayAutoHide(autoHide: Boolean) {
        activity.runOnUiThread { activity.mCustomerDisplayAutoHide = autoHide }
    }

    /**
     * The display is toggled only when its visibility differs, so repeated calls with the same
     * value do nothing.
     */
    override fun setCustomerDisplayEnabled(enabled: Boolean) {
        activity.runOnUiThread {
            if (activity.customerDisplay != null) {
                if (enabled && !activity.customerDisplay!!.isShowing) {
                    activity.customerDisplay!!.show()
                } else if (!enabled && activity.customerDisplay!!.isShowing) {
                    activity.customerDisplay!!.hide()
                }
            }
        }
    }

    override fun showSettings() {
        activity.runOnUiThread { activity.startActivity(Intent(Settings.ACTION_SETTINGS)) }
    }

    /**
     * Unlike the display calls, this is not posted to the UI thread here.
     */
    override fun setKioskMode(enabled: Boolean) {
        activity.setKioskMode(enabled)
    }

    /**
     * A fresh snapshot is built on every call. A negative battery reading becomes null. kioskMode
     * comes from the kiosk_mode_enabled preference, not from activity state.
     */
    override fun getHostInfo(): HostApi.HostInfo {
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        val phone = activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val carrier = phone.networkOperatorName
        val battery = activity.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        val batteryLevel = battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        val manager = activity.getSystemService(Context.NFC_SERVICE) as NfcManager
        // Null on devices without NFC. In that case both NFC fields below come out false.
        val nfcAdapter: NfcAdapter? = manager.defaultAdapter
        return HostApi.HostInfo(
                hostId = prefs.getString("host_id", null),
                hostKeySecured = cryptoApi.isHostKeySecured(),
                batteryLevel = if (batteryLevel >= 0) batteryLevel else null,
                kioskMode = prefs.getBoolean("kiosk_mode_enabled", false),
                networkOperator = carrier,
                ipAddresses = getIPAddresses(),
                appVersionName="1.55",
                appVersionCode=55,
                androidVersion=Build.VERSION.RELEASE,
                customerDisplayPresented = activity.customerDisplay != null,
                customerDisplayAutoHide = activity.mCustomerDisplayAutoHide,
                customerDisplayEnabled = activity.customerDisplay != null && activity.customerDisplay!!.isShowing,
                nfcReaderPresented = nfcAdapter?.isEnabled ?: false,
                nfcReaderSupport = nfcAdapter != null,
                systemUpTime = SystemClock.elapsedRealtime(),
                telephonySupport = activity.isDialAvailable()
        )
    }

    private fun getIPAddresses(): Array<String> {
        return Collections.list(NetworkInterface.getNetworkInterfaces())
                .filterNot(NetworkInterface::isLoopback)
                .flatMap { netInterface -> Collections.list(netInterface.inetAddresses)
                        .mapNotNull(InetAddress::getHostAddress)
                        // filter out IPv6 addresses
                        .filter { addr -> !addr.contains(':') }
                }
                .toTypedArray()
    }
}
