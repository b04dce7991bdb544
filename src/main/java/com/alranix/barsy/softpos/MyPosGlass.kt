/*
 * Turns a request query string into a deep-link URI on the fixed app link, adding a return
 * callback and an app id.
 */
package com.alranix.barsy.softpos

import android.content.Context
import android.net.Uri

class MyPosGlass(ctx: Context) : AppLink(ctx) {

    override fun constructUrl(req: String): Uri? {
        val uri = Uri.parse("$APP_LINK?${req}")
        // A request that already names callback or app_id yields null, so no URI goes out with a
        // second value for either parameter.
        if (uri.queryParameterNames.contains("callback")) {
            return null
        }
        if (uri.queryParameterNames.contains("app_id")) {
            return null
        }
        return uri
            .buildUpon()
            .appendQueryParameter("callback", "barsypos://softpos/myposapi")
            .appendQueryParameter("app_id", "com.alranix.barsy.pos")
            .build()
    }

    companion object {
        const val APP_LINK = "myposapi://glass/1.0"
    }
}
