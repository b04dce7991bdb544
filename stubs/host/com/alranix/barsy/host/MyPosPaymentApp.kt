// Stand-in for the myPOS terminal's payment app: takes MyPOSIntents' payment request and approves
// it, answering with the result extras MyPosEmbeddedSmart reads (the request's own values, status 0
// "TRANSACTION_SUCCESS", a running reference number and the time), or, asked to, cancels it.
package com.alranix.barsy.host

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import com.mypos.smartsdk.MyPOSIntents
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object MyPosPaymentApp {
    const val PACKAGE = "com.mypos.payment"
    var terminalId = "10000001"
    private var reference = 0

    /** Installs the app, which makes this a myPOS terminal for MyPOSAPI (App.onCreate). */
    fun install() {
        val component = ComponentName(PACKAGE, "$PACKAGE.PaymentActivity")
        shadowOf(RuntimeEnvironment.getApplication().packageManager).apply {
            addActivityIfNotPresent(component)
            addIntentFilterForActivity(component, IntentFilter(MyPOSIntents.ACTION_PAYMENT).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
            })
        }
    }

    /**
     * Answers the payment request [activity] has started, as the app would on its return; false
     * when none was started. [cancelled]: the cardholder or operator cancels the payment screen.
     */
    fun answer(activity: Activity, cancelled: Boolean = false): Boolean {
        val shadow = shadowOf(activity)
        while (true) {
            val started = shadow.nextStartedActivityForResult ?: return false
            if (started.intent.action == MyPOSIntents.ACTION_PAYMENT && cancelled) {
                shadow.receiveResult(started.intent, Activity.RESULT_CANCELED, null)
                return true
            }
            if (started.intent.action == MyPOSIntents.ACTION_PAYMENT) {
                shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtras(started.intent)
                    .putExtra("status", 0)
                    .putExtra("status_text", "TRANSACTION_SUCCESS")
                    .putExtra("transaction_approved", true)
                    .putExtra("response_code", "00")
                    .putExtra("TID", terminalId)
                    .putExtra("reference_num", String.format(Locale.ROOT, "%06d", ++reference))
                    .putExtra("date_time", SimpleDateFormat("yyMMddHHmmss", Locale.ROOT).format(Date())))
                return true
            }
        }
    }
}
