/*
 * Payload info for JMS messages.
 */
package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.collect.ProbeInterceptorContext;
import com.zendeno.agent.probe.payload.BasePayloadInfo;

// payload object for JMS listeners and message consumers
class JmsMessageInfo extends BasePayloadInfo {

    public JmsMessageInfo(ProbeInterceptorContext source, String description) {
        super(source, description);
    }

    public int getType() {
        // -2 equals the number given to the JMS probe context in ProbeRegistry.
        return -2;
    }

}
