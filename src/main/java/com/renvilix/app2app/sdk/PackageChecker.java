/*
 * Answers three questions about the payment app named by App2AppInfo: whether it is installed,
 * whether it is enabled, and which of its requested permissions are granted. Each method first
 * gets the PackageManager from the context by reflection, with class and method names produced by
 * StringDecoder, and then queries it. If the package cannot be found, the methods return false or
 * a partial list. Failures of the reflective lookup itself propagate through the declared
 * exceptions.
 */
package com.renvilix.app2app.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.renvilix.app2app.sdk.config.App2AppInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class PackageChecker {

    /**
     * Returns true only if getPackageInfo finds the payment app's package; a NameNotFoundException
     * means it is not installed.
     */
    public static boolean isAppInstalled(Context context) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException {
        // class and method names are encoded and resolved by reflection
        Method method = Class.forName(StringDecoder.decodeString("",
                (char) (SplitMixRandom.getSeed() ^ 0x5ed54391), (char) (SplitMixRandom.getSeed() ^ 0x5ed54369)))
                .getMethod(StringDecoder.decodeInterned("",
                (char) (Xoroshiro128Random.getSeed() ^ 0xfc7d981), (char) (XorShift1024Random.getSeed() ^ 0x4cd0138d),
                (char) (Xoroshiro128Random.getSeed() ^ 0xfc7d994)));
        PackageManager pm;
        try {
            // The invoked method's own exception is unwrapped and rethrown unchecked.
            pm = (PackageManager) method.invoke(context);
        } catch (InvocationTargetException e) {
            throw rethrow(e.getCause());
        }
        boolean installed = false;
        try {
            // The result is not used; the call only tests whether the package exists.
            pm.getPackageInfo(App2AppInfo.getPaymentAppPackageName(), PackageManager.GET_ACTIVITIES);
            installed = true;

        } catch (PackageManager.NameNotFoundException e) {

            Log.e("", "");
            installed = false;
        }
        return installed;
    }

    /**
     * Returns the enabled flag from the payment app's ApplicationInfo, or false if the package
     * cannot be found.
     */
    public static boolean isAppEnabled(Context context) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException {
        Method method = Class.forName(StringDecoder.decodeInterned("",
                (char) (XorShift1024Random.getSeed() ^ 0x4cd01329), (char) (SplitMixRandom.getSeed() ^ 0x5ed543bd),
                (char) (XorShiftGenerator.warmUpSeed() ^ 0x638fa9e0)))
                .getMethod(StringDecoder.decodeString("",
                (char) (XorShift1024Random.getSeed() ^ 0x4cd0138b), (char) (XorShiftGenerator.warmUpSeed() ^ 0x638fa9e0)));
        PackageManager pm;
        try {
            try {
                pm = (PackageManager) method.invoke(context);
            } catch (InvocationTargetException e) {
                // The explicit type argument lets the compiler accept the catch of the checked
                // NameNotFoundException below; any other cause still passes through unchecked.
                throw PackageChecker.<PackageManager.NameNotFoundException>rethrow(e.getCause());
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        try {
            // Flags 0 requests only the basic ApplicationInfo, which is enough to read its enabled
            // field.
            ApplicationInfo info = pm.getApplicationInfo(App2AppInfo.getPaymentAppPackageName(), 0);
            return info.enabled;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the payment app's requested permissions that are currently granted. A failure to get
     * the PackageManager gives an empty list.
     */
    public static List<String> getRequestedPermissions( Context context) throws Throwable {
        List<String> permissions = new ArrayList<>();
        Method method = Class.forName(StringDecoder.decodeString("",
                (char) (XorShift1024Random.getSeed() ^ 0x4cd01356), (char) (SplitMixRandom.getSeed() ^ 0x5ed5436f)))
                .getMethod(StringDecoder.decodeString("",
                (char) (Xoroshiro128Random.getSeed() ^ 0xfc7d92d), (char) (Xoroshiro128Random.getSeed() ^ 0xfc7d991)));
        Object result;
        try {
            try {
                result = method.invoke(context);
            } catch (InvocationTargetException e) {
                // The cause of a reflective failure is thrown so the catch below can handle it.
                throw e.getCause();
            }
        } catch (Exception e) {
            // Any Exception from the lookup gives an empty list. A Throwable that is not an
            // Exception escapes, which is why the method declares Throwable.
            return permissions;
        }
        PackageManager pm = (PackageManager) result;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(App2AppInfo.getPaymentAppPackageName(), PackageManager.GET_PERMISSIONS);
            // requestedPermissionsFlags runs parallel to requestedPermissions, so index i in both
            // arrays refers to the same permission.
            for (int i = 0; i < packageInfo.requestedPermissions.length; i++) {
                // Keeps a permission only when its flag word has the GRANTED bit set; for example,
                // a flag word of exactly REQUESTED_PERMISSION_GRANTED gives a nonzero result and
                // the permission is added.
                if ((packageInfo.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
                    permissions.add(packageInfo.requestedPermissions[i]);
                }
            }

        } catch (Exception e) {
            // the permissions gathered so far are returned
        }


        return permissions;
    }

    // throws any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Casting to the inferred T lets a checked throwable leave a method that does not declare
        // it.
        throw (T) thrown;
    }

}
