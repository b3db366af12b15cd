package com.twilio.chat.internal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Device and application descriptions for the client metadata.
 */
public final class Utils {
    private Utils() {}

    public static String getDeviceName() {
        return Build.MODEL;
    }

    public static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getDeviceType() {
        return Build.TYPE;
    }

    /**
     * The application's label, or its package name when it has none.
     */
    public static String getAppName(Context context) {
        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        return label != null ? label.toString() : context.getPackageName();
    }

    /**
     * The application's version name, or an empty string when it cannot be read.
     */
    public static String getAppVersion(Context context) {
        try {
            String version = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            return version != null ? version : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
