// Replacement for the root-access library: asks su for the user id and checks it is root.
package com.root.access;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class RootAccess {
    /**
     * True when `su -c id` runs and reports uid 0; false when there is no su or it refuses.
     */
    public static boolean hasRootAccess() {
        try {
            Process process = Runtime.getRuntime().exec(new String[] { "su", "-c", "id" });
            process.getOutputStream().close();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = reader.readLine();
            reader.close();
            return process.waitFor() == 0 && line != null && line.contains("uid=0");
        } catch (Exception e) {
            return false;
        }
    }
}
