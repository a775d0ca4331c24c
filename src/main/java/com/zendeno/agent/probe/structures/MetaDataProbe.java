/*
 * Minimal Probe that just holds the ProbeMetaData passed to its constructor and returns it from
 * getMetaData.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.api.agent.probe.Probe;
import com.zendeno.api.agent.probe.ProbeMetaData;

public class MetaDataProbe implements Probe {
    private ProbeMetaData metaData;

    public MetaDataProbe(ProbeMetaData metaData) {
        this.metaData = metaData;
    }

    public ProbeMetaData getMetaData() {
        return metaData;
    }
}
