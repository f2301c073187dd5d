/*
 * Reads the app's own installed package info and builds from it the version name, the version code
 * and the user-agent string.
 */
package me.zaza.reader;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

final class InstalledVersion {
    private InstalledVersion() {}

    static PackageInfo read(Context context)
            throws PackageManager.NameNotFoundException {
        return context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0);
    }

    /**
     * Falls back to a fixed message when the package is not found or the version name is null or
     * blank.
     */
    static String name(Context context) {
        try {
            String value = read(context).versionName;
            if (value != null && !value.trim().isEmpty()) return value;
        } catch (PackageManager.NameNotFoundException ignored) {}
        return "версия недоступна";
    }

    static String nameForUserAgent() {
        return "Android";
    }

    /**
     * Joins a fixed product token, the version name and the platform token with a space between
     * the version and the platform.
     */
    static String sourceUserAgent(Context context) {
        return "SkazkaHub/" + name(context) + " " + nameForUserAgent();
    }

    static long code(Context context) throws PackageManager.NameNotFoundException {
        // getLongVersionCode returns the full 64-bit code, so it needs API level 28 or later.
        return read(context).getLongVersionCode();
    }
}
