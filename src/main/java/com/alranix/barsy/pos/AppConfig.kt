/*
 * Holds the server URL and stores and loads it under the key "serverUrl" in SharedPreferences;
 * read gives null when nothing was saved.
 */
package com.alranix.barsy.pos

import android.content.SharedPreferences

class AppConfig(var serverUrl: String?) {

    fun write(appSettings: SharedPreferences) {
        // apply commits the edit asynchronously.
        appSettings.edit().also {
            it.putString("serverUrl", serverUrl)
        }.apply()
    }

    companion object {
        fun read(appSettings: SharedPreferences): AppConfig {
            return AppConfig(
                appSettings.getString("serverUrl", null)
            )
        }
    }
}
