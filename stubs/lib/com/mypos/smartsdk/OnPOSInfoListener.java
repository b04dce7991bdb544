// Stand-in for the myPOS Smart SDK (com.mypos.smartsdk): hears the terminal's information.
package com.mypos.smartsdk;

import com.mypos.smartsdk.data.POSInfo;

public interface OnPOSInfoListener {
    void onReceive(POSInfo info);
}
