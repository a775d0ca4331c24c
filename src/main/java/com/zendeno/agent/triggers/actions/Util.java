package com.zendeno.agent.triggers.actions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Util {

    /**
     * Appends the suffix to the file name if it lacks it. With <code>number</code> set, the first
     * free name with an inserted "_1", "_2", ... before the suffix is used.
     */
    public static String getSnapshotFilename(String file, String suffix, boolean number) {
        String base = file.endsWith(suffix) ? file.substring(0, file.length() - suffix.length()) : file;
        if (!number)
            return base + suffix;
        int i = 1;
        while (new File(base + "_" + i + suffix).exists())
            i++;
        return base + "_" + i + suffix;
    }

    public static void pumpStream(InputStream in, OutputStream out) throws IOException {
        in.transferTo(out);
    }

}
