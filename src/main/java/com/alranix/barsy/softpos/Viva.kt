/*
 * Builds the app-link URI for a request by appending the request as the query string of APP_LINK
 * and adding fixed callback and appId parameters.
 */
package com.alranix.barsy.softpos

import android.content.Context
import android.net.Uri

class Viva(ctx: Context): AppLink(ctx) {
    /**
     * Returns null if the request already sets callback or appId. Otherwise a request of a=1
     * yields APP_LINK?a=1 followed by both added parameters.
     */
    override fun constructUrl(req: String): Uri? {
        val reqUri = Uri.parse("${APP_LINK}?" + req)
        if (reqUri.queryParameterNames.contains("callback")) {
            return null
        }
        if (reqUri.queryParameterNames.contains("appId")) {
            return null
        }
        return reqUri.buildUpon()
            .appendQueryParameter("callback", "barsypos://softpos/vivapayclient")
            .appendQueryParameter("appId", "com.alranix.barsy.pos").build()
    }

    companion object {
        const val APP_LINK = "vivapayclient://pay/v1"
    }
}
