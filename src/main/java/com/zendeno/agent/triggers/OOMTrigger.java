/*
 * Trigger that turns the JVM's heap-dump-on-OutOfMemoryError option on or off as the trigger is
 * enabled or disabled, through the HotSpot diagnostic MBean.
 */
package com.zendeno.agent.triggers;

import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;
import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class OOMTrigger extends RuntimeTrigger
{
    /**
     * Limits the warning to a single printing per JVM.
     */
    private static boolean messageShown = false;

    private static void setGuarded (boolean active) {
        String jv = System.getProperty ("java.version");
        try {
            // The version check is a plain string comparison against "1.6". Any exception from the
            // MBean call falls through to the warning.
            if (jv.compareTo("1.6") >= 0) {
                set (active);
                return;
            }
        } catch (Exception e) {
        }

        if (messageShown)
            return;

        System.err.println ("ZendeNo> **********************************************************");
        System.err.println ("ZendeNo> WARNING: Could not set the OutOfMemory trigger");
        System.err.println ("ZendeNo> programmatically. This is only possible on Java 6 VMs or");
        System.err.println ("ZendeNo> better from Oracle.");
        System.err.println ("ZendeNo> **********************************************************");
        messageShown = true;
    }

    private static void set (boolean on) throws Exception {
        // get server
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();

        // setVMOption
        ObjectName beanName = new ObjectName("com.sun.management:type=HotSpotDiagnostic");
        // setVMOption takes the option name and its value as two strings, so the boolean is passed
        // as "true" or "false".
        server.invoke(beanName, "setVMOption", new Object[]{ "HeapDumpOnOutOfMemoryError", on ? "true" : "false" },
                new String[]{ "java.lang.String", "java.lang.String" });
    }

    public OOMTrigger (XMLElement xmlTrigger) throws IOException {
        super (xmlTrigger);
    }

    @Override
    protected void changeEnabled (boolean active) {
        // Called from setEnabled with the effective state, which is also false when triggers are
        // globally disabled.
        setGuarded (active);
    }

}
