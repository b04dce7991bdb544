// Stand-in for the myPOS Smart SDK (com.mypos.smartsdk): the terminal's information. The app only
// needs to know that it arrived, so it carries nothing.
package com.mypos.smartsdk.data;

public class POSInfo {
}
