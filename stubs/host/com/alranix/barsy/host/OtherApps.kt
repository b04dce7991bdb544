// Stand-in plumbing for other apps on the phone: makes a package installed, and a service found by
// its action and bound to a given binder, through Robolectric's package manager and context.
package com.alranix.barsy.host

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.IBinder
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object OtherApps {
    fun installPackage(name: String) {
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply {
            packageName = name
            applicationInfo = ApplicationInfo().apply { packageName = name }
        })
    }

    /**
     * [component] answers [bindIntent]'s action, and binding exactly [bindIntent] yields [binder].
     */
    fun installService(bindIntent: Intent, component: ComponentName, binder: IBinder) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).apply {
            addServiceIfNotPresent(component)
            addIntentFilterForService(component, IntentFilter(bindIntent.action))
        }
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent, component, binder)
    }
}
