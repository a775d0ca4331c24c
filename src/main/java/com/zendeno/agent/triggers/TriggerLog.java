package com.zendeno.agent.triggers;

import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.ConfigUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public class TriggerLog {

    public static PrintStream out = System.err;

    static void init(XMLElement triggersElement) {
        String logTarget = triggersElement.getStringAttribute(ConfigUtil.logTargetKey, ConfigUtil.stderrKey);
        if (logTarget.equals(ConfigUtil.stdoutKey)) {
            out = System.out;
        } else if (logTarget.equals(ConfigUtil.fileKey)) {
            String logFile = triggersElement.getStringAttribute(ConfigUtil.logFileKey);
            try {
                out = new PrintStream(new FileOutputStream(logFile, true), true);
            } catch (IOException e) {
                System.err.println("ZendeNo> Could not open trigger log file " + logFile);
                out = System.err;
            }
        } else {
            out = System.err;
        }
    }
}
