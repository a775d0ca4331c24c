/*
 * Writes an HPROF heap dump by calling dumpHeap reflectively on the HotSpot diagnostic class,
 * optionally gzip-compressing the result. execute uses the XML file, fullGc and number settings
 * without compression, while triggerHprofDump and the dump overloads serve other callers.
 * triggerHprofDump resolves the bean class, builds the snapshot name, dumps, optionally compresses
 * into a temp file, and returns the path of the final file or null on failure.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.NativePaths;
import com.zendeno.agent.util.logging.Log;
import com.zendeno.agent.util.logging.LogHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.zip.GZIPOutputStream;

public class HprofHeapdumpAction extends TriggerAction {

    private String fileName;
    private boolean fullGc;
    private boolean number;

    public HprofHeapdumpAction(XMLElement xmlElement) {
        fileName = xmlElement.getStringAttribute("file");
        fullGc = xmlElement.getBooleanAttribute("fullGc", false);
        number = xmlElement.getBooleanAttribute("number", false);
    }

    public void execute() {
        triggerHprofDump(LogHolder.LOG, fileName, fullGc, number, false);
    }

    /**
     * A missing bean class lands in the outer catch and prints the VM warning; any later failure
     * lands in the inner catch, so both paths return null.
     */
    public static String triggerHprofDump(Log log, String fileName, boolean fullGc, boolean number,
            boolean gzip) {
        Class beanClass = null;
        try {
            beanClass = getBeanClass();
            try {
                fileName = Util.getSnapshotFilename(fileName, getTempSuffix(gzip), number);
                String dumpFile = fileName;
                if (gzip) {
                    // the compressed result goes to a temporary file
                    File tmpFile = File.createTempFile("jhd", ".hpz", NativePaths.getTempDir());
                    dumpFile = tmpFile.getAbsolutePath();
                }
                // The raw dump is always written to fileName; dumpFile differs only when
                // compressing.
                dump(log, beanClass, fileName, fullGc);
                if (gzip) {
                    try (OutputStream out = new GZIPOutputStream(new FileOutputStream(dumpFile));
                            InputStream in = new FileInputStream(fileName)) {
                        Util.pumpStream(in, out);
                    }
                    // The uncompressed dump is removed once its gzip copy in dumpFile is complete,
                    // leaving only the temp file.
                    new File(fileName).delete();
                }
                return dumpFile;
            } catch (Throwable ex) {
                System.err.println("ZendeNo> Error saving heap snapshot:");
                ex.printStackTrace();
                return null;
            }
        } catch (Throwable ex) {
            printVmTypeWarning();
            return null;
        }
    }

    private static Class getBeanClass() throws ClassNotFoundException {
        return Class.forName("com.sun.management.internal.HotSpotDiagnostic");
    }

    private static void printVmTypeWarning() {
        System.err.println("ZendeNo> ************************************************");
        System.err.println("ZendeNo> WARNING: Could not save HPROF snapshot. ");
        System.err.println("ZendeNo> Only available on Java 6+ Hotspot VMs.");
        System.err.println("ZendeNo> ************************************************");
    }

    /**
     * Public overloads for callers without a bean class; a missing class surfaces as
     * ClassNotFoundException rather than the warning.
     */
    public static void dump(Log log, String fileName, boolean fullGc) throws Exception {
        dump(log, getBeanClass(), fileName, fullGc);
    }

    public static void dump(String fileName, boolean fullGc) throws Exception {
        dump(LogHolder.LOG, getBeanClass(), fileName, fullGc);
    }

    /**
     * Deletes any existing file first because dumpHeap refuses to overwrite, then invokes
     * dumpHeap(fileName, fullGc) on a fresh bean instance; fullGc goes in as dumpHeap's boolean,
     * which restricts the dump to reachable objects.
     */
    private static void dump(Log log, Class beanClass, String fileName, boolean fullGc)
            throws Exception {
        new File(fileName).delete();
        log.println("Saving heap snapshot '" + fileName + "' ... ");
        
        Method dumpMethod = beanClass.getMethod("dumpHeap", String.class, boolean.class);
        Object bean = beanClass.newInstance();
        dumpMethod.invoke(bean, fileName, fullGc);

        log.println("Done.");
    }

    public static String getTempSuffix(boolean gzip) {
        // the JDK's dumpHeap takes only names ending in .hprof, also for the file compressed afterwards
        return gzip ? ".dat.hprof" : ".hprof";
    }
}
