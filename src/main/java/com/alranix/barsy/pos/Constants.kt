/*
 * Groups compile-time string constants: setting keys and one web address, each inlined at its use
 * sites.
 */
package com.alranix.barsy.pos

object Constants {
    const val PREF_KIOSK_MODE_ENABLED = "kiosk_mode_enabled"
    const val PREF_HOST_ID = "host_id"
    const val PREF_CLOUD_KEY = "cloud_key"
    const val PREF_UI_LANGUAGE = "ui_language"
    const val PREF_LAST_ADDRESS = "last_entered_address"
    const val PREF_HOME_PAGE = "home_page"

    /**
     * Changing this needs callers recompiled, since const values are copied into them.
     */
    const val URL_PRIVACY_POLICY = "https://vendor.example/terms.php"
}
