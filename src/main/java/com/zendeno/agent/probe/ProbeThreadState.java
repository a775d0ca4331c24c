/*
 * Base for per-thread probe state that captures the thread manager from the probe's recorder at
 * construction, so the probe's context and recorder must already be set.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.util.reflection.ContextualBase;

public class ProbeThreadState extends ContextualBase {

    public final ProbeThreadManager threadManager;

    protected ProbeThreadState(AbstractInterceptorProbe probe) {
        threadManager = probe.contextImpl.getRecorder().getThreadManager();
    }
}
