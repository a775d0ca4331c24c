/*
 * Probe configuration holding one flag that says whether prepared statement parameters are
 * recorded. It reads the flag from XML or a bound element and writes it back as a string. Equality
 * and hashing depend only on that flag.
 */
package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;

public class PreparedStatementOptions extends ProbeConfiguration {

    private static final String ATTRIBUTE_NAME = "preparedStatementParameters";

    private boolean recordParameters;

    public boolean getRecordParameters() {
        return recordParameters;
    }

    public void setRecordParameters(boolean recordParameters) {
        this.recordParameters = recordParameters;
    }

    @Override
    public void configure(XMLElement element) throws IOException {
        super.configure(element);
        // The flag defaults to false when the XML attribute is missing.
        recordParameters = element.getBooleanAttribute(ATTRIBUTE_NAME, false);
    }

    @Override
    public void bindElement(Object input) {
        String s = getAttribute(input, ATTRIBUTE_NAME, "");
        // Boolean.valueOf is true only for "true" ignoring case, so a missing attribute
        // (defaulting to "") or any other text gives false.
        recordParameters = Boolean.valueOf(s);
    }

    @Override
    public void unbindElement(Object output) {
        setAttribute(output, ATTRIBUTE_NAME, Boolean.toString(recordParameters));
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class is compared, so a subclass instance never equals a
        // PreparedStatementOptions.
        if (o == null || getClass() != o.getClass()) return false;

        PreparedStatementOptions that = (PreparedStatementOptions) o;

        if (recordParameters != that.recordParameters) return false;

        return true;
    }

    public int hashCode() {
        // Consistent with equals, which compares only recordParameters.
        return recordParameters ? 1 : 0;
    }

}
