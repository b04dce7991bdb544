/*
 * Base for bridge objects exposed to page script under a name. It gives each one a cached thread
 * pool as its executor, URL-safe base64 helpers and the stored cloud key. Subclasses supply the
 * activity whose preferences hold that key.
 */
package com.alranix.barsy.pos

import android.util.Base64
import androidx.preference.PreferenceManager
import com.alranix.barsy.bridge.BridgeException
import com.alranix.barsy.bridge.JSInterface
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

abstract class JSExecutor(override val name: String) : JSInterface {

    protected abstract val activity: MainActivity

    override val executor: ExecutorService = Executors.newCachedThreadPool()

    /**
     * Encoding omits padding and line breaks, and decoding uses the same URL-safe alphabet.
     */
    protected open fun base64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    protected open fun base64(string: String): ByteArray = Base64.decode(string, Base64.URL_SAFE)

    // Extension forms of the two above; JVM names apart from theirs, same dispatch.
    @JvmName("base64Decode")
    protected fun String.base64() = base64(this)

    @JvmName("base64Encode")
    protected fun ByteArray.base64() = base64(this)

    /**
     * The key is read fresh on every access, and the getter throws HOST_NOT_REGISTERED when it is
     * absent.
     */
    protected val cloudKey: String get() {
        return PreferenceManager.getDefaultSharedPreferences(activity).getString("cloud_key", null)
                ?: throw BridgeException("HOST_NOT_REGISTERED", "Cloud public key is not found. Has this host got registered?")
    }

}
