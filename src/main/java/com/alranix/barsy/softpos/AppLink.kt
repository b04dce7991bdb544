/*
 * Base SoftPosProvider that passes a request to another app by opening a URI. Subclasses build the
 * link from the request text, and handleRequest launches it.
 */
package com.alranix.barsy.softpos

import android.content.Context
import android.content.Intent
import android.net.Uri

abstract class AppLink(private val ctx: Context) : SoftPosProvider {

    protected abstract fun constructUrl(req: String): Uri?;

    override fun setParams(params: Map<String, String>) {

    }

    override fun getSerialNumber(): String? {
        return null
    }

    override fun handleRequest(req: ByteArray) {
        // The bytes are decoded as UTF-8 first, and a null link means nothing is launched.
        val link=constructUrl(req.toString(Charsets.UTF_8))
        if(link!=null) {
            val intent = Intent(Intent.ACTION_VIEW, link)
            // NEW_TASK lets startActivity work when ctx is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            ctx.startActivity(intent);
        }
    }

}
