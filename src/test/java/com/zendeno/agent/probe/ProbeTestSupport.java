package com.zendeno.agent.probe;

import com.zendeno.agent.Agent;
import com.zendeno.agent.probe.collect.PayloadCollector;
import com.zendeno.agent.probe.collect.ProbeInterceptorContext;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;
import com.zendeno.api.agent.probe.InterceptorProbe;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.util.ArrayList;
import java.util.List;

/** Shared by the probe tests: switch a probe's recording on through the agent, read its payloads. */
public class ProbeTestSupport {

    /** Starts recording of the named probe (e.g. "builtin.JdbcProbe") as the GUI or a trigger would. */
    public static PayloadCollector record(String probeName) {
        Agent.setProbeRecording(probeName, true, true, false);
        PayloadCollector collector = ProbeHandler.getJavaCollector().getProbeContext(probeName).getInterceptor();
        collector.clearPayloads();
        return collector;
    }

    /** The descriptions of the payloads the probe holds now. */
    public static List<String> payloads(PayloadCollector collector) {
        List<String> result = new ArrayList<>();
        for (Object payload : collector.getPayloads()) {
            result.add(((BasePayloadInfo)payload).getDescription());
        }
        return result;
    }

    /** A recording context of a new custom probe with these meta data (see TestProbe). */
    public static ProbeInterceptorContext custom(ProbeMetaData metaData) {
        return ProbeRegistry.createProbeFor(new TestProbe(metaData));
    }

    /** A custom probe that records only what a test hands its context; it intercepts nothing itself. */
    public static class TestProbe implements InterceptorProbe {
        private final ProbeMetaData metaData;

        public TestProbe(ProbeMetaData metaData) {
            this.metaData = metaData;
        }

        public ProbeMetaData getMetaData() {
            return metaData;
        }

        public InterceptionMethod[] getInterceptionMethods() {
            return null;
        }

        public void interceptionEnter(InterceptorContext c, Object t, Class k, String cn, String m, String s, Object[] a) {
        }

        public void interceptionExit(InterceptorContext c, Class k, String cn, String m, String s, Object r) {
        }

        public void interceptionExceptionExit(InterceptorContext c, Class k, String cn, String m, String s, Throwable t) {
        }
    }
}
