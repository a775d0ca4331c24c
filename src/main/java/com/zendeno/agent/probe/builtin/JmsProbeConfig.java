/*
 * Holds the JMS probe's resolver script and two recording flags, one for synchronous and one for
 * asynchronous traffic, both on by default. The flags are loaded either from an XML element
 * through configure, which first lets the base class read its part, or from a settings object
 * through bindElement. unbindElement writes them back as "true"/"false" strings, so a later bind
 * restores them. The script methods describe one resolver script, fetched by name through
 * getResolverScript, that takes one Object called message and returns a String. Equality and
 * hashing look only at the two flags.
 */
package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.Script;

import java.io.IOException;

/**
 * Settings of the JMS probe: resolver script and recording options.
 *
 */
public class JmsProbeConfig extends ProbeConfiguration
{
    public static final String JMS_RESOLVER_NAME = "jmsResolver";
    public static final String RECORD_SYNCHRONOUS_ATTR = "recordSynchronous";
    public static final String RECORD_ASYNCHRONOUS_ATTR = "recordAsynchronous";

    private boolean recordSynchronous;
    private boolean recordAsynchronous;

    {
        recordSynchronous = true;
        recordAsynchronous = true;
    }

    public Script getResolverScript()
    {
        return getScript(JMS_RESOLVER_NAME);
    }

    @Override
    public void configure(XMLElement element) throws IOException
    {
        super.configure(element);
        // A missing attribute keeps the default of true.
        recordSynchronous = element.getBooleanAttribute(RECORD_SYNCHRONOUS_ATTR, true);
        recordAsynchronous = element.getBooleanAttribute(RECORD_ASYNCHRONOUS_ATTR, true);
    }

    @Override
    public void bindElement(Object settings)
    {
        // Boolean.parseBoolean gives true only for "true" in any letter case, so a value such as
        // "yes" or "1" turns recording off. An absent attribute falls back to "true".
        recordSynchronous = Boolean.parseBoolean(getAttribute(settings, RECORD_SYNCHRONOUS_ATTR, "true"));
        recordAsynchronous = Boolean.parseBoolean(getAttribute(settings, RECORD_ASYNCHRONOUS_ATTR, "true"));
    }

    @Override
    public void unbindElement(Object settings)
    {
        setAttribute(settings, RECORD_SYNCHRONOUS_ATTR, Boolean.toString(recordSynchronous));
        setAttribute(settings, RECORD_ASYNCHRONOUS_ATTR, Boolean.toString(recordAsynchronous));
    }

    public boolean getRecordSynchronous()
    {
        return recordSynchronous;
    }

    public void setRecordSynchronous(boolean recordSynchronous)
    {
        this.recordSynchronous = recordSynchronous;
    }

    public boolean getRecordAsynchronous()
    {
        return recordAsynchronous;
    }

    public void setRecordAsynchronous(boolean recordAsynchronous)
    {
        this.recordAsynchronous = recordAsynchronous;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        JmsProbeConfig that = (JmsProbeConfig)o;

        if (recordAsynchronous != that.recordAsynchronous)
        {
            return false;
        }
        if (recordSynchronous != that.recordSynchronous)
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        int result;
        result = (recordSynchronous ? 1 : 0);
        // Both flags true gives 31 * 1 + 1 = 32, and both false gives 0.
        result = 31 * result + (recordAsynchronous ? 1 : 0);
        return result;
    }

    @Override
    public String[] getScriptNames()
    {
        return new String[] {JMS_RESOLVER_NAME};
    }

    @Override
    public Class[] getScriptParameterTypes(String scriptName)
    {
        return new Class[] {Object.class};
    }

    @Override
    public String[] getScriptParameterNames(String scriptName)
    {
        return new String[] {"message"};
    }

    @Override
    public Class getScriptReturnType(String name)
    {
        return String.class;
    }
}
