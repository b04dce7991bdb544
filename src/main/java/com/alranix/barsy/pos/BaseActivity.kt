package com.alranix.barsy.pos

import android.content.Context
import androidx.activity.ComponentActivity

/**
 * Base of the app's activities: applies the language chosen with LocaleHelper.
 */
open class BaseActivity : ComponentActivity() {
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.wrap(newBase))
    }
}
