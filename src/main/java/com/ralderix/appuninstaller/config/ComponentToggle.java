package com.ralderix.appuninstaller.config;

import android.content.Context;
import android.content.pm.PackageManager;

import com.ralderix.appuninstaller.util.FileUtil;

import java.io.DataOutputStream;

/**
 * Root commands: each runs through su and counts as done only when su exits with 0 in time.
 */
public class ComponentToggle {
    /**
     * Waits at most timeout milliseconds for su, then stops it. Without su this gives false.
     */
    public static boolean runCommand(String command, int timeout) {
        try {
            Process process = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            os.writeBytes(command + "\n");
            os.writeBytes("exit\n");
            os.flush();
            os.close();
            long end = System.currentTimeMillis() + timeout;
            while (true) {
                try {
                    return process.exitValue() == 0;
                } catch (IllegalThreadStateException running) {
                    if (System.currentTimeMillis() > end) {
                        process.destroy();
                        return false;
                    }
                    Thread.sleep(50);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean installWithRoot(String path) {
        return runCommand("pm install -r " + FileUtil.shellQuote(path), 120000);
    }

    // component is "package/class"
    public static boolean enableComponent(Context context, String component) {
        return runCommand("pm enable " + component, 10000);
    }

    public static boolean disableComponent(Context context, String component) {
        return runCommand("pm disable " + component, 10000);
    }

    /**
     * A package that isn't installed counts as enabled.
     */
    public static boolean isPackageEnabled(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationInfo(packageName, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
    }
}
