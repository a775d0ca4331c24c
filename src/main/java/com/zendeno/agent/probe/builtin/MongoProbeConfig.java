/*
 * Adds one boolean setting, keepPrimitiveData, default false, on top of the base probe
 * configuration. configure reads it from an XML attribute, bindElement reads it from an element
 * attribute, and unbindElement writes it back. equals and hashCode compare only this value.
 */
package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;

public class MongoProbeConfig extends ProbeConfiguration {

    private static final String KEEP_PRIMITIVE_KEY = "keepPrimitiveData";

    private boolean keepPrimitiveData = false;

    public boolean isKeepPrimitiveData() {
        return keepPrimitiveData;
    }

    public void setKeepPrimitiveData(boolean keepPrimitiveData) {
        this.keepPrimitiveData = keepPrimitiveData;
    }

    @Override
    public void configure(XMLElement xml) throws IOException {
        super.configure(xml);
        keepPrimitiveData = xml.getBooleanAttribute(KEEP_PRIMITIVE_KEY, false);
    }

    @Override
    public void bindElement(Object obj) {
        // A missing attribute reads as "false"; parseBoolean yields true only for "true" in any
        // letter case.
        keepPrimitiveData = Boolean.parseBoolean(getAttribute(obj, KEEP_PRIMITIVE_KEY, "false"));
    }

    @Override
    public void unbindElement(Object obj) {
        setAttribute(obj, KEEP_PRIMITIVE_KEY, Boolean.toString(keepPrimitiveData));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        MongoProbeConfig that = (MongoProbeConfig) o;

        if (keepPrimitiveData != that.keepPrimitiveData) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Agrees with equals: 1 when the flag is set, 0 otherwise.
        return keepPrimitiveData ? 1 : 0;
    }
}
