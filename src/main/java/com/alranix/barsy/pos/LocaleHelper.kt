/*
 * Stores the UI language tag under ui_language in default shared preferences and builds a Context
 * configured for it. Bulgarian is used when nothing is saved.
 */
package com.alranix.barsy.pos

import android.content.Context
import android.content.res.Configuration
import androidx.preference.PreferenceManager
import java.util.Locale

object LocaleHelper {

    const val BULGARIAN = "bg"
    const val ENGLISH = "en"

    fun current(context: Context): String {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // The elvis operator also covers a stored value that is null.
        return prefs.getString("ui_language", BULGARIAN) ?: BULGARIAN
    }

    fun save(context: Context, language: String) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString("ui_language", language)
            .apply()
    }

    /**
     * The saved language applies only to contexts wrapped after save runs. Locale.setDefault also
     * changes the default for the whole process.
     */
    fun wrap(context: Context): Context {
        val locale = Locale.forLanguageTag(current(context))
        Locale.setDefault(locale)
        val newConfig = Configuration(context.resources.configuration).apply { setLocale(locale) }
        return context.createConfigurationContext(newConfig)
    }
}
