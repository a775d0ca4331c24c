package com.zendeno.agent.probe;

import com.zendeno.agent.probe.collect.ProbeInterceptorContext;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.api.agent.probe.ProbeMetaData;
import org.junit.jupiter.api.Test;

import java.io.StringReader;

import static org.junit.jupiter.api.Assertions.*;

/** The probe part of a session config as the GUI or a config file hands it to ProbeHandler.updateProbeConfig. */
class ProbeConfigTest {


    static void update(String xml) throws Exception {
        XMLElement config = new XMLElement();
        config.parseFromReader(new StringReader(xml));
        ProbeHandler.updateProbeConfig(config, true);
    }

    @Test
    void sessionConfigSetsCapsAndTogglesProbes() throws Exception {
        ProbeInterceptorContext context = ProbeTestSupport.custom(ProbeMetaData.create("Plain").payload(true).recordOnStartup(true));
        int eventCap = ProbeHandler.getEventCap();
        int payloadCap = ProbeHandler.payloadCap;
        try {
            // a probe element without a name and one of an unknown probe are skipped, the rest still applies
            update("<session perThreadEventCap=\"" + (eventCap + 1) + "\" payloadCap=\"" + (payloadCap + 1) + "\"><probes>"
                    + "<probe enabled=\"false\"/><probe name=\"no.such.Probe\" enabled=\"false\"/>"
                    + "<probe name=\"" + context.getName() + "\" enabled=\"false\" annotatePayloads=\"true\"/></probes></session>");
            assertEquals(eventCap + 1, ProbeHandler.getEventCap());
            assertEquals(payloadCap + 1, ProbeHandler.payloadCap);
            assertTrue(context.isDisabled());
            assertTrue(context.getCollector().isCallTreeEnabled());

            // no enabled attribute leaves the toggle as it is; annotatePayloads defaults to false
            update("<session><probes><probe name=\"" + context.getName() + "\"/></probes></session>");
            assertTrue(context.isDisabled());
            assertFalse(context.getCollector().isCallTreeEnabled());
        } finally {
            update("<session perThreadEventCap=\"" + eventCap + "\" payloadCap=\"" + payloadCap + "\"><probes>"
                    + "<probe name=\"" + context.getName() + "\" enabled=\"true\"/></probes></session>");
        }
        assertFalse(context.isDisabled());
        assertEquals(eventCap, ProbeHandler.getEventCap());
    }
}
