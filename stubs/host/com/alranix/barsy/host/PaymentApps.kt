// Stand-in for the SoftPOS payment apps (the three Phos-based apps, Viva, myPOS Glass, the Daisy
// SoftPOS bridge and, when asked for, the DSK app): puts them into Robolectric's package manager so
// that SoftPos finds them, and answers the request the app started with a result intent or a deep
// link made from that request.
package com.alranix.barsy.host

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import org.robolectric.Shadows.shadowOf

object PaymentApps {
    val PHOS = listOf("bg.borica.bpos", "bg.unicreditbulbank.epos", "cloud.phos.bgpostbank")
    const val DSK = "bg.dskbank.dskpos"
    const val DAISY = "com.onlineservices.soft_pos_bridge"

    /** The app knows the link apps only by their schemes; these package names are the stand-in's. */
    private val LINK_APPS = mapOf("vivapayclient" to "standin.vivapayclient", "myposapi" to "standin.myposapi")

    /** Installs the apps; DSK only with [dsk] (in this copy its presence makes the DSK provider's setup fail). */
    fun install(context: Context, dsk: Boolean = false) {
        val pm = shadowOf(context.packageManager)
        fun activity(pkg: String, filter: IntentFilter) = ComponentName(pkg, "$pkg.MainActivity").let {
            pm.addActivityIfNotPresent(it)
            pm.addIntentFilterForActivity(it, filter.apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
        (PHOS + DAISY + listOfNotNull(DSK.takeIf { dsk })).forEach {
            activity(it, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        PHOS.forEach { activity(it, IntentFilter("$it.SOFTPOS")) }
        activity(DAISY, IntentFilter("android.intent.action.RUN"))
        LINK_APPS.forEach { (scheme, pkg) ->
            activity(pkg, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_BROWSABLE); addDataScheme(scheme) })
        }
    }

    /**
     * Answers the request [activity] last started for a result and returns that request: a Phos app
     * returns the configuration it got as `<package>.RESULT`, the Daisy bridge its `TRANSACTION_DATA`
     * as `TRANSACTION_RESULT`. With any other [resultCode] (a cancel) the app returns no data.
     */
    fun answer(activity: Activity, resultCode: Int = Activity.RESULT_OK): Intent? {
        val request = generateSequence { shadowOf(activity).nextStartedActivityForResult?.intent }
            .firstOrNull { it.component?.packageName == DAISY || it.action?.endsWith(".SOFTPOS") == true } ?: return null
        val reply = Intent().takeIf { resultCode == Activity.RESULT_OK }?.apply {
            if (request.component?.packageName == DAISY) {
                putExtra("TRANSACTION_RESULT", request.getStringExtra("TRANSACTION_DATA"))
            } else {
                val pkg = request.action!!.removeSuffix(".SOFTPOS")
                putExtra("$pkg.RESULT", request.getStringExtra("$pkg.CONFIGURATION"))
            }
        }
        shadowOf(activity).receiveResult(request, resultCode, reply)
        return request
    }

    /**
     * Answers the link the app last opened (Viva, myPOS Glass): the deep link to the request's
     * `callback` carrying the request's other query parameters, to be delivered to MainActivity.
     */
    fun answerLink(context: Context): Intent? {
        val link = generateSequence { shadowOf(context.applicationContext as Application).nextStartedActivity }
            .firstNotNullOfOrNull { it.data?.takeIf { uri -> uri.scheme in LINK_APPS } } ?: return null
        val reply = Uri.parse(link.getQueryParameter("callback")).buildUpon()
        link.queryParameterNames.filter { it != "callback" }.forEach { reply.appendQueryParameter(it, link.getQueryParameter(it)) }
        return Intent(Intent.ACTION_VIEW, reply.build())
    }
}
