// Stand-in for the myPOS Smart SDK (com.mypos.smartsdk): the terminal queries.
package com.mypos.smartsdk;

import android.content.Context;
import android.content.Intent;

import com.mypos.smartsdk.data.POSInfo;

public class MyPOSAPI {
    /**
     * Calls the listener back when this is a myPOS terminal, i.e. its payment app takes
     * {@link MyPOSIntents#ACTION_PAYMENT}; elsewhere it never calls back.
     */
    public static void registerPOSInfo(Context context, OnPOSInfoListener listener) {
        if (context.getPackageManager().resolveActivity(new Intent(MyPOSIntents.ACTION_PAYMENT), 0) != null) {
            listener.onReceive(new POSInfo());
        }
    }
}
