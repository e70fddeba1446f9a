/*
 * Answers whether a package name is in a fixed list of preinstalled packages that are safe to
 * remove; MainActivity uses it to fill the group tab (load type 9). The match is exact and
 * case-sensitive.
 */
package com.ralderix.appuninstaller.data;

import java.util.Arrays;
import java.util.List;

/**
 * Commonly preinstalled packages that can be removed without harm.
 */
public class UninstallableChecker {
    private static final List<String> UNINSTALLABLE = Arrays.asList(
            "com.android.browser",
            "com.android.email",
            "com.android.calendar",
            "com.android.music",
            "com.android.gallery3d",
            "com.android.wallpaper.livepicker",
            "com.google.android.youtube",
            "com.google.android.apps.maps",
            "com.google.android.music",
            "com.google.android.videos",
            "com.google.android.apps.books",
            "com.google.android.apps.magazines",
            "com.google.android.apps.docs",
            "com.google.android.talk",
            "com.google.android.apps.plus",
            "com.facebook.katana");

    public static boolean isUninstallable(String packageName) {
        // Only exact names match, so a null name gives false.
        return UNINSTALLABLE.contains(packageName);
    }
}
