/*
 * Builds timed "Query" payloads for javax.naming Context and DirContext operations.
 * getInterceptionMethods lists the intercepted methods, and getMetaData declares a JNDI probe with
 * payloads, events and a query count. recordLookup and recordLookupWithFilter turn a name, and for
 * the second also a filter, into query text. startPayload wraps that text in a JndiPayloadInfo and
 * parks it in the holder kept by probeState. completeLookup and reportPayload take the parked
 * payload back through exit(), time it and publish it as both a payload and a custom event, while
 * reportFailure and handleFailure call exit() and drop the result. A report can only publish
 * something after a record call has parked a payload in the same probeState.
 */
package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.support.PayloadHolder;
import com.zendeno.agent.probe.support.PayloadLocal;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeMetaData;

/**
 * Probe for JNDI.
 *
 */
public class JndiProbe extends AbstractInterceptorProbe
{
    /**
     * JVM internal class names use slashes, and the method descriptors below are in the same
     * internal form.
     */
    private static final String CONTEXT_CLASS_NAME = "javax/naming/Context";
    private static final String DIR_CONTEXT_CLASS_NAME = "javax/naming/directory/DirContext";
    /**
     * Type index shared by the query count telemetry, the custom event in reportPayload and the
     * single entry in customTypeNames.
     */
    private static final int QUERY_TYPE = 0;

    /**
     * Per-probe store for the payload under construction; it links the record calls to the report
     * and failure calls through get() and exit().
     */
    private PayloadLocal probeState;

    {
        // Instance initializer, so each probe instance gets its own PayloadLocal before any record
        // call can reach startPayload.
        probeState = new PayloadLocal();
    }

    /**
     * Each listed method is declared twice, once taking a javax.naming.Name and once a String, so
     * both overloads are covered. Plain operations are labelled "action" and keep only argument 0,
     * the name. Every search overload is labelled "search" and keeps arguments 0 and 1, the name
     * and then the Attributes or filter string.
     */
    public InterceptionMethod[] getInterceptionMethods()
    {
        // interception flag bits
        int flags = 8512;
        // These two index arrays are built once per call, and the same array objects are passed to
        // every definition that uses them.
        int[] enterParameterIndices0 = new int[] {0};
        int[] enterParameterIndices01 = new int[] {0, 1};

        return new InterceptionMethod[]
        {
            // Context
            new InterceptionDefinition(CONTEXT_CLASS_NAME, "lookup", "(Ljavax/naming/Name;)Ljava/lang/Object;", flags).setLabel("action").setEnterParameterIndices(enterParameterIndices0),
            new InterceptionDefinition(CONTEXT_CLASS_NAME, "lookup", "(Ljava/lang/String;)Ljava/lang/Object;", flags).setLabel("action").setEnterParameterIndices(enterParameterIndices0),
            new InterceptionDefinition(CONTEXT_CLASS_NAME, "lookupLink", "(Ljavax/naming/Name;)Ljava/lang/Object;", flags).setLabel("action").setEnterParameterIndices(enterParameterIndices0),
            new InterceptionDefinition(CONTEXT_CLASS_NAME, "lookupLink", "(Ljava/lang/String;)Ljava/lang/Object;", flags).setLabel("action").setEnterParameterIndices(enterParameterIndices0),
            new InterceptionDefinition(CONTEXT_CLASS_NAME, "bind", "(Ljavax/naming/Name;Ljava/lang/Object;)V", flags).setLabel("action").setEnterParameterIndices(enterParameterIndices0),
            new InterceptionDefinition(CONTEXT_CLASS_NAME, "bind", "(Ljava/lang/String;Ljava/lang/Object;)V", flags).setLabel("action").setEnterParameterIndices(enterParameterIndices0),
            new InterceptionDefinition(CONTEXT_CLASS_NAME, "rebind", "(Ljavax/naming/Name;Ljava/lang/Object;)V", flags).setLabel("action").setEnterParameterIndices(enterParameterIndices0),
            new InterceptionDefinition(CONTEXT_CLASS_NAME, "rebind", "(Ljava/lang/String;Ljava/lang/Object;)V", flags).setLabel("action").setEnterParameterIndices(enterParameterIndices0),
            new InterceptionDefinition(CONTEXT_CLASS_NAME, "unbind", "(Ljavax/naming/Name;)V", flags).setLabel("action").setEnterParameterIndices(enterParameterIndices0),
            new InterceptionDefinition(CONTEXT_CLASS_NAME, "unbind", "(Ljava/lang/String;)V", flags).setLabel("action").setEnterParameterIndices(enterParameterIndices0),
            new InterceptionDefinition(CONTEXT_CLASS_NAME, "rename", "(Ljavax/naming/Name;Ljavax/naming/Name;)V", flags).setLabel("action").setEnterParameterIndices(enterParameterIndices0),
            new InterceptionDefinition(CONTEXT_CLASS_NAME, "rename", "(Ljava/lang/String;Ljava/lang/String;)V", flags).setLabel("action").setEnterParameterIndices(enterParameterIndices0),
            new InterceptionDefinition(CONTEXT_CLASS_NAME, "list", "(Ljavax/naming/Name;)Ljavax/naming/NamingEnumeration;", flags).setLabel("action").setEnterParameterIndices(enterParameterIndices0),
            new InterceptionDefinition(CONTEXT_CLASS_NAME, "list", "(Ljava/lang/String;)Ljavax/naming/NamingEnumeration;", flags).setLabel("action").setEnterParameterIndices(enterParameterIndices0),
            new InterceptionDefinition(CONTEXT_CLASS_NAME, "listBindings", "(Ljavax/naming/Name;)Ljavax/naming/NamingEnumeration;", flags).setLabel("action").setEnterParameterIndices(enterParameterIndices0),
            new InterceptionDefinition(CONTEXT_CLASS_NAME, "listBindings", "(Ljava/lang/String;)Ljavax/naming/NamingEnumeration;", flags).setLabel("action").setEnterParameterIndices(enterParameterIndices0),
            new InterceptionDefinition(CONTEXT_CLASS_NAME, "destroySubcontext", "(Ljavax/naming/Name;)V", flags).setLabel("action").setEnterParameterIndices(enterParameterIndices0),
            new InterceptionDefinition(CONTEXT_CLASS_NAME, "destroySubcontext", "(Ljava/lang/String;)V", flags).setLabel("action").setEnterParameterIndices(enterParameterIndices0),
            new InterceptionDefinition(CONTEXT_CLASS_NAME, "createSubcontext", "(Ljavax/naming/Name;)Ljavax/naming/Context;", flags).setLabel("action").setEnterParameterIndices(enterParameterIndices0),
            new InterceptionDefinition(CONTEXT_CLASS_NAME, "createSubcontext", "(Ljava/lang/String;)Ljavax/naming/Context;", flags).setLabel("action").setEnterParameterIndices(enterParameterIndices0),

            // DirContext
            new InterceptionDefinition(DIR_CONTEXT_CLASS_NAME, "getAttributes", "(Ljavax/naming/Name;)Ljavax/naming/directory/Attributes;", flags).setLabel("action").setEnterParameterIndices(enterParameterIndices0),
            new InterceptionDefinition(DIR_CONTEXT_CLASS_NAME, "getAttributes", "(Ljava/lang/String;)Ljavax/naming/directory/Attributes;", flags).setLabel("action").setEnterParameterIndices(enterParameterIndices0),
            new InterceptionDefinition(DIR_CONTEXT_CLASS_NAME, "getAttributes", "(Ljavax/naming/Name;[Ljava/lang/String;)Ljavax/naming/directory/Attributes;", flags).setLabel("action").setEnterParameterIndices(enterParameterIndices0),
            new InterceptionDefinition(DIR_CONTEXT_CLASS_NAME, "getAttributes", "(Ljava/lang/String;[Ljava/lang/String;)Ljavax/naming/directory/Attributes;", flags).setLabel("action").setEnterParameterIndices(enterParameterIndices0),
            new InterceptionDefinition(DIR_CONTEXT_CLASS_NAME, "modifyAttributes", "(Ljavax/naming/Name;ILjavax/naming/directory/Attributes;)V", flags).setLabel("action").setEnterParameterIndices(enterParameterIndices0),
            new InterceptionDefinition(DIR_CONTEXT_CLASS_NAME, "modifyAttributes", "(Ljava/lang/String;ILjavax/naming/directory/Attributes;)V", flags).setLabel("action").setEnterParameterIndices(enterParameterIndices0),
            new InterceptionDefinition(DIR_CONTEXT_CLASS_NAME, "modifyAttributes", "(Ljavax/naming/Name;[Ljavax/naming/directory/ModificationItem;)V", flags).setLabel("action").setEnterParameterIndices(enterParameterIndices0),
            new InterceptionDefinition(DIR_CONTEXT_CLASS_NAME, "modifyAttributes", "(Ljava/lang/String;[Ljavax/naming/directory/ModificationItem;)V", flags).setLabel("action").setEnterParameterIndices(enterParameterIndices0),
            new InterceptionDefinition(DIR_CONTEXT_CLASS_NAME, "bind", "(Ljavax/naming/Name;Ljava/lang/Object;Ljavax/naming/directory/Attributes;)V", flags).setLabel("action").setEnterParameterIndices(enterParameterIndices0),
            new InterceptionDefinition(DIR_CONTEXT_CLASS_NAME, "bind", "(Ljava/lang/String;Ljava/lang/Object;Ljavax/naming/directory/Attributes;)V", flags).setLabel("action").setEnterParameterIndices(enterParameterIndices0),
            new InterceptionDefinition(DIR_CONTEXT_CLASS_NAME, "rebind", "(Ljavax/naming/Name;Ljava/lang/Object;Ljavax/naming/directory/Attributes;)V", flags).setLabel("action").setEnterParameterIndices(enterParameterIndices0),
            new InterceptionDefinition(DIR_CONTEXT_CLASS_NAME, "rebind", "(Ljava/lang/String;Ljava/lang/Object;Ljavax/naming/directory/Attributes;)V", flags).setLabel("action").setEnterParameterIndices(enterParameterIndices0),
            new InterceptionDefinition(DIR_CONTEXT_CLASS_NAME, "createSubcontext", "(Ljavax/naming/Name;Ljavax/naming/directory/Attributes;)Ljavax/naming/directory/DirContext;", flags).setLabel("action").setEnterParameterIndices(enterParameterIndices0),
            new InterceptionDefinition(DIR_CONTEXT_CLASS_NAME, "createSubcontext", "(Ljava/lang/String;Ljavax/naming/directory/Attributes;)Ljavax/naming/directory/DirContext;", flags).setLabel("action").setEnterParameterIndices(enterParameterIndices0),
            new InterceptionDefinition(DIR_CONTEXT_CLASS_NAME, "getSchema", "(Ljavax/naming/Name;)Ljavax/naming/directory/DirContext;", flags).setLabel("action").setEnterParameterIndices(enterParameterIndices0),
            new InterceptionDefinition(DIR_CONTEXT_CLASS_NAME, "getSchema", "(Ljava/lang/String;)Ljavax/naming/directory/DirContext;", flags).setLabel("action").setEnterParameterIndices(enterParameterIndices0),
            new InterceptionDefinition(DIR_CONTEXT_CLASS_NAME, "getSchemaClassDefinition", "(Ljavax/naming/Name;)Ljavax/naming/directory/DirContext;", flags).setLabel("action").setEnterParameterIndices(enterParameterIndices0),
            new InterceptionDefinition(DIR_CONTEXT_CLASS_NAME, "getSchemaClassDefinition", "(Ljava/lang/String;)Ljavax/naming/directory/DirContext;", flags).setLabel("action").setEnterParameterIndices(enterParameterIndices0),
            new InterceptionDefinition(DIR_CONTEXT_CLASS_NAME, "search", "(Ljavax/naming/Name;Ljavax/naming/directory/Attributes;[Ljava/lang/String;)Ljavax/naming/NamingEnumeration;", flags).setLabel("search").setEnterParameterIndices(enterParameterIndices01),
            new InterceptionDefinition(DIR_CONTEXT_CLASS_NAME, "search", "(Ljava/lang/String;Ljavax/naming/directory/Attributes;[Ljava/lang/String;)Ljavax/naming/NamingEnumeration;", flags).setLabel("search").setEnterParameterIndices(enterParameterIndices01),
            new InterceptionDefinition(DIR_CONTEXT_CLASS_NAME, "search", "(Ljavax/naming/Name;Ljavax/naming/directory/Attributes;)Ljavax/naming/NamingEnumeration;", flags).setLabel("search").setEnterParameterIndices(enterParameterIndices01),
            new InterceptionDefinition(DIR_CONTEXT_CLASS_NAME, "search", "(Ljava/lang/String;Ljavax/naming/directory/Attributes;)Ljavax/naming/NamingEnumeration;", flags).setLabel("search").setEnterParameterIndices(enterParameterIndices01),
            new InterceptionDefinition(DIR_CONTEXT_CLASS_NAME, "search", "(Ljavax/naming/Name;Ljava/lang/String;Ljavax/naming/directory/SearchControls;)Ljavax/naming/NamingEnumeration;", flags).setLabel("search").setEnterParameterIndices(enterParameterIndices01),
            new InterceptionDefinition(DIR_CONTEXT_CLASS_NAME, "search", "(Ljava/lang/String;Ljava/lang/String;Ljavax/naming/directory/SearchControls;)Ljavax/naming/NamingEnumeration;", flags).setLabel("search").setEnterParameterIndices(enterParameterIndices01),
            new InterceptionDefinition(DIR_CONTEXT_CLASS_NAME, "search", "(Ljavax/naming/Name;Ljava/lang/String;[Ljava/lang/Object;Ljavax/naming/directory/SearchControls;)Ljavax/naming/NamingEnumeration;", flags).setLabel("search").setEnterParameterIndices(enterParameterIndices01),
            new InterceptionDefinition(DIR_CONTEXT_CLASS_NAME, "search", "(Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;Ljavax/naming/directory/SearchControls;)Ljavax/naming/NamingEnumeration;", flags).setLabel("search").setEnterParameterIndices(enterParameterIndices01),
        };
    }

    /**
     * Assembles the probe description that goes with the payloads and events this class produces.
     */
    @Override
    public ProbeMetaData getMetaData()
    {
        // The cast assumes ProbeMetaData.create hands back a MetaDataImpl; addCountTelemetry and
        // customTypeNames are then called on that type.
        MetaDataImpl metaData = (MetaDataImpl)ProbeMetaData.create("JNDI").payload(true).events(true).telemetry(true);
        // Counts events of type QUERY_TYPE under the "Queries" label with short key "qu".
        metaData.addCountTelemetry("Queries", new int[] { QUERY_TYPE }, "qu", true);

        // The one name sits at index 0, the same value as QUERY_TYPE, so events created with that
        // type line up with "Query".
        metaData.customTypeNames(new String[] {
            "Query"
        });

        return metaData;
    }

    /**
     * Builds query text only while the context is recording, so no string work or payload happens
     * otherwise; for name "cn=a" the text is "[NAME] cn=a".
     */
    public void recordLookup(Class clazz, Object context, Object name)
    {
        if (contextImpl.isRecording())
        {
            startPayload("[NAME] " + safeToString(name));
        }
    }

    /**
     * Publishes the payload parked by startPayload; a null from exit() means nothing was parked,
     * and then nothing is added.
     */
    public void reportPayload(Class clazz)
    {
        BasePayloadInfo payloadInfo = probeState.exit();
        if (payloadInfo != null)
        {
            // The time is calculated before the payload is added and before the event is built
            // from it, so both carry the finished timing.
            payloadInfo.calculateTime(contextImpl);
            contextImpl.addPayloadInfo(payloadInfo);
            contextImpl.addEvent(contextImpl.createCustomEvent(payloadInfo, QUERY_TYPE, null));
        }
    }

    /**
     * Clears the parked state through exit() but discards the payload, so a failed call adds no
     * payload and no event; the throwable is not used.
     */
    public void handleFailure(Throwable failure, Class clazz)
    {
        probeState.exit();
    }

    /**
     * With name "cn=a" and filter "(uid=1)" the text becomes "[NAME] cn=a [FILTER](uid=1)", since
     * no space follows the filter tag.
     */
    public void recordLookupWithFilter(Class clazz, Object context, Object name, Object filter)
    {
        if (contextImpl.isRecording())
        {
            startPayload("[NAME] " + safeToString(name) + " [FILTER]" + safeToString(filter));
        }
    }

    /**
     * Completion path; it shares all of reportPayload's behaviour.
     */
    public void completeLookup(Class clazz)
    {
        reportPayload(clazz);
    }

    /**
     * Failure path; it shares all of handleFailure's behaviour.
     */
    public void reportFailure(Throwable failure, Class clazz)
    {
        handleFailure(failure, clazz);
    }


    /**
     * Only when the holder's enter() returns true is a new payload built and stored; otherwise the
     * holder's current payload is left untouched.
     */
    private void startPayload(String query)
    {
        PayloadHolder payloadHolder = (PayloadHolder)probeState.get();
        if (payloadHolder.enter())
        {
            JndiPayloadInfo payloadInfo = new JndiPayloadInfo(contextImpl, query);
            // Timing and id are filled in before the payload is stored, so the holder never holds
            // a payload without them.
            ProbeHandler.fillTimingAndId(contextImpl, payloadInfo);
            payloadHolder.payload = payloadInfo;
        }
    }

    /**
     * Makes text from a name or filter without letting the argument's toString break the probe
     * call.
     */
    private String safeToString(Object o)
    {
        try
        {
            // A null argument becomes "<null>" and does not raise NullPointerException.
            return o == null ? "<null>" : o.toString();
        }
        catch (Throwable t)
        {
            // Any Throwable from toString is caught, including errors, and replaced by a fixed
            // marker, so it does not escape from the record methods.
            return "<exception in toString>";
        }
    }
}
