/*
 * Keeps one process-wide payment app package name in a static field that every caller shares
 * through the static getter and setter.
 */
package com.renvilix.app2app.sdk.config;

public class App2AppInfo {
    private static String paymentAppPackageName;

    public static String getPaymentAppPackageName() {
        return paymentAppPackageName;
    }

    public static void setPaymentAppPackageName(String paymentAppPackageName) {
        App2AppInfo.paymentAppPackageName = paymentAppPackageName;
    }
}
