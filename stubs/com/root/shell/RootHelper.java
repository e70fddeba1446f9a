// Replacement for the root-shell library: finds su on the device and kills processes through it.
package com.root.shell;

import java.io.File;
import java.io.FileInputStream;

public class RootHelper {
    private static final String[] SU_FOLDERS = { "/sbin/", "/system/bin/", "/system/xbin/", "/su/bin/", "/data/local/xbin/", "/data/local/bin/" };

    // True when an su binary is in one of the usual folders or on the PATH
    public static boolean isRootAvailable() {
        String path = System.getenv("PATH");
        String folders = path == null ? "" : path;
        for (String folder : SU_FOLDERS)
            folders += File.pathSeparator + folder;
        for (String folder : folders.split(File.pathSeparator))
            if (folder.length() > 0 && new File(folder, "su").exists())
                return true;
        return false;
    }

    /**
     * Kills, through su, each process whose command line is processName, found by pid in /proc.
     */
    public static boolean killProcess(String processName) {
        boolean killed = false;
        File[] entries = new File("/proc").listFiles();
        if (entries == null)
            return false;
        for (File entry : entries) {
            if (!entry.getName().matches("\\d+"))
                continue;
            try {
                FileInputStream in = new FileInputStream(new File(entry, "cmdline"));
                byte[] buffer = new byte[512];
                int length = in.read(buffer);
                in.close();
                String name = length > 0 ? new String(buffer, 0, length).split("\0")[0] : "";
                if (name.equals(processName)) {
                    Process su = Runtime.getRuntime().exec(new String[] { "su", "-c", "kill -9 " + entry.getName() });
                    su.getOutputStream().close();
                    killed |= su.waitFor() == 0;
                }
            } catch (Exception e) {
                // The process ended or su is missing
            }
        }
        return killed;
    }
}
