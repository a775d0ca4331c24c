package com.zendeno.agent.probe;

import com.zendeno.agent.Agent;
import com.zendeno.agent.probe.collect.PayloadCollector;
import com.zendeno.agent.probe.payload.BasePayloadInfo;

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
}
