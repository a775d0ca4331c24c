package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.Probe2;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;

public class PreparedStatementOptions extends Probe2 {

    private static final String ATTRIBUTE_NAME = "preparedStatementParameters";

    private boolean recordParameters;

    public boolean getRecordParameters() {
        return recordParameters;
    }

    public void setRecordParameters(boolean recordParameters) {
        this.recordParameters = recordParameters;
    }

    @Override
    public void readElement(XMLElement element) throws IOException {
        super.readElement(element);
        recordParameters = element.getBooleanAttribute(ATTRIBUTE_NAME, false);
    }

    @Override
    public void load(Object input) {
        String s = readValue(input, ATTRIBUTE_NAME, "");
        recordParameters = Boolean.valueOf(s);
    }

    @Override
    public void save(Object output) {
        writeValue(output, ATTRIBUTE_NAME, Boolean.toString(recordParameters));
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PreparedStatementOptions that = (PreparedStatementOptions) o;

        if (recordParameters != that.recordParameters) return false;

        return true;
    }

    public int hashCode() {
        return recordParameters ? 1 : 0;
    }

}
