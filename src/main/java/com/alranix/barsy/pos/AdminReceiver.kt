/*
 * Device-admin receiver that logs when admin rights are enabled and gives the ComponentName that
 * identifies it to the device policy APIs.
 */
package com.alranix.barsy.pos

import android.app.admin.DeviceAdminReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log

class AdminReceiver : DeviceAdminReceiver() {

    companion object {

        private val TAG = AdminReceiver::class.java.name

        fun getComponentName(context: Context?): ComponentName {
            // A null context fails here because of the !! assertion.
            return ComponentName(context!!, AdminReceiver::class.java)
        }
    }

    override fun onEnabled(context: Context, intent: Intent) {
        Log.d(TAG, "Admin enabled")
        super.onEnabled(context, intent)
    }

}
