/*
 * Answers whether a package name is in a fixed list of core system packages, using an exact,
 * case-sensitive string match.
 */
package com.ralderix.appuninstaller.data;

import java.util.Arrays;
import java.util.List;

/**
 * Core system packages: removing one of them can stop the phone from working.
 */
public class KeyModuleChecker {
    /**
     * A fixed-size list; contains scans it in order, which is fine for this length.
     */
    private static final List<String> KEY_MODULES = Arrays.asList(
            "android",
            "com.android.systemui",
            "com.android.phone",
            "com.android.settings",
            "com.android.shell",
            "com.android.packageinstaller",
            "com.android.providers.settings",
            "com.android.providers.telephony",
            "com.android.providers.contacts",
            "com.android.providers.media",
            "com.android.providers.downloads",
            "com.android.inputmethod.latin",
            "com.android.launcher3",
            "com.android.vending",
            "com.google.android.gms",
            "com.google.android.gsf");

    public static boolean isKeyModule(String packageName) {
        // A null name or a name that differs only in case gives false.
        return KEY_MODULES.contains(packageName);
    }
}
