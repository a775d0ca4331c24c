/*
 * Builds the agent's probes and the table that maps interceptor ids to probe contexts. initialize
 * creates the built-in and provider-supplied probe contexts, passes the payload contexts to the
 * Java collector, and then registers every interception method with InterceptionCallee. Built-in
 * contexts use fixed negative numbers. Provider probes and custom probes created later draw
 * ascending positive ids from nextProbeId. reset rolls the id counter back to the value reached at
 * startup.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.InterceptionCallee;
import com.zendeno.agent.probe.builtin.CassandraProbe;
import com.zendeno.agent.probe.builtin.ClassLoadProbe;
import com.zendeno.agent.probe.builtin.FileProbe;
import com.zendeno.agent.probe.builtin.HBaseProbe;
import com.zendeno.agent.probe.builtin.JdbcProbe;
import com.zendeno.agent.probe.builtin.JmsProbe;
import com.zendeno.agent.probe.builtin.JndiProbe;
import com.zendeno.agent.probe.builtin.ProcessProbe;
import com.zendeno.agent.probe.builtin.MongoProbeImpl;
import com.zendeno.agent.probe.builtin.RmiProbe;
import com.zendeno.agent.probe.builtin.ServletProbeImpl;
import com.zendeno.agent.probe.builtin.SocketProbe;
import com.zendeno.agent.probe.builtin.WebServiceProbe;
import com.zendeno.agent.probe.jpa.HibernateProbe;
import com.zendeno.agent.probe.jpa.Hibernate4Probe;
import com.zendeno.agent.probe.jpa.JpaProbe;
import com.zendeno.agent.probe.jpa.MockJpaProbe;
import com.zendeno.agent.probe.jpa.OpenJpaProbe;
import com.zendeno.agent.probe.jpa.EclipseLinkProbe;
import com.zendeno.agent.probe.callsite.ExceptionalProbe;
import com.zendeno.agent.probe.callsite.InstrumentationProbe;
import com.zendeno.agent.probe.callsite.NamingProbe;
import com.zendeno.agent.probe.callsite.RemoteCallProbe;
import com.zendeno.agent.probe.callsite.ThreadProbe;
import com.zendeno.agent.probe.collect.AbstractProbeContext;
import com.zendeno.agent.probe.collect.ContextualInterceptor;
import com.zendeno.agent.probe.collect.InterceptionListener;
import com.zendeno.agent.probe.collect.PayloadCollector;
import com.zendeno.agent.probe.collect.ProbeInterceptorContext;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.triggers.TriggerInterceptor;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.collections.primitive.DefinitionMap;
import com.zendeno.agent.util.collections.primitive.DefinitionTable;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.Probe;

import java.security.AccessController;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProbeRegistry {

    private static final String PROBE_PROVIDER_PROPERTY = "zendeno.probeProvider";

    // name and id of custom probes per probe meta data
    private static Map probeCache = new HashMap();

    /**
     * Next positive id for a provider or custom payload probe. Each assignment post-increments it.
     */
    public static int nextProbeId = 1;
    // the first id that is not used by a probe registered at startup
    public static int probeIdLimit = 1;
    /**
     * Source of the "custom.N" names. It starts at 1 again after reset.
     */
    private static int customNameCounter = 1;
    /**
     * Maps an interceptor id to its context. registerInterceptions replaces the whole table, while
     * addInterception writes into the current one.
     */
    public static DefinitionMap interceptionRegistry = new DefinitionTable();

    /**
     * Initializes probes and creates the contexts for them.
     */
    public static void initialize() {
        // Order matters: the collector must receive the contexts before their interceptions are
        // registered and can fire.
        List allContexts = new ArrayList();
        List payloadProbes = createProbes(allContexts);
        ProbeHandler.getJavaCollector().initProbes(allContexts);
        registerInterceptions(payloadProbes);
    }

    /**
     * Create the probe contexts, a list of all probes gets collected in the list allContexts.
     */
    public static List createProbes(List allContexts) {
        // One persistence probe instance is shared by the JDBC probe and by every ORM-specific
        // interceptor created below, and all of them report into jpaContext.
        JpaProbe jpaProbe = new JpaProbe(true);

        RmiProbe rmiProbe = new RmiProbe();
        WebServiceProbe wsProbe = new WebServiceProbe();

        ServletProbeImpl servletProbe = new ServletProbeImpl();
        RemoteCallProbe remoteCallProbe = new RemoteCallProbe();

        
        // Every context in allContexts becomes part of the collector's data. The fourth argument
        // is the fixed id that registerInterceptions reads back through getOrder.
        ProbeInterceptorContext jpaContext = new ProbeInterceptorContext("builtin.PersistenceProbe", PayloadCollector.class, jpaProbe, -14);
        allContexts.add(jpaContext);

        allContexts.add(new ProbeInterceptorContext("builtin.JdbcProbe", PayloadCollector.class, new JdbcProbe(jpaProbe), -1));
        allContexts.add(new ProbeInterceptorContext("builtin.JmsProbe", PayloadCollector.class, new JmsProbe(), -2));
        allContexts.add(new ProbeInterceptorContext("builtin.JndiProbe", PayloadCollector.class, new JndiProbe(), -3));
        allContexts.add(new ProbeInterceptorContext("builtin.ServletProbe", PayloadCollector.class, servletProbe, -4));
        allContexts.add(new ProbeInterceptorContext("builtin.RmiProbe", PayloadCollector.class, rmiProbe, -32));
        allContexts.add(new ProbeInterceptorContext("builtin.WsProbe", PayloadCollector.class, wsProbe, -33));
        allContexts.add(new ProbeInterceptorContext("builtin.FileProbe", PayloadCollector.class, new FileProbe(), -10));
        allContexts.add(new ProbeInterceptorContext("builtin.SocketProbe", PayloadCollector.class, new SocketProbe(), -11));
        allContexts.add(new ProbeInterceptorContext("builtin.ProcessProbe", PayloadCollector.class, new ProcessProbe(), -12));
        allContexts.add(new ProbeInterceptorContext("builtin.ClassLoaderProbe", PayloadCollector.class, ClassLoadProbe.getInstance(), -5));
        allContexts.add(new ProbeInterceptorContext("builtin.MongoDbProbe", PayloadCollector.class, new MongoProbeImpl(), -35));
        allContexts.add(new ProbeInterceptorContext("builtin.CassandraProbe", PayloadCollector.class, new CassandraProbe(), -36));
        allContexts.add(new ProbeInterceptorContext("builtin.HbaseProbe", PayloadCollector.class, new HBaseProbe(), -37));

        // the interceptor for object tracking
        allContexts.add(new ProbeInterceptorContext("builtin.TrackingInterceptor", PayloadCollector.class,
            InstrumentationProbe.create(rmiProbe, wsProbe, servletProbe, remoteCallProbe), -9, true));

        // the contextual interceptors are only registered for interceptions, not passed to the collector
        List payloadProbes = new ArrayList(allContexts);
        payloadProbes.add(new ContextualInterceptor(remoteCallProbe, -34));
        payloadProbes.add(new ContextualInterceptor(new NamingProbe(), -38));

        payloadProbes.add(new ContextualInterceptor(new ThreadProbe(), -6));
        payloadProbes.add(new ContextualInterceptor(TriggerInterceptor.getInstance(), -7));
        payloadProbes.add(new ContextualInterceptor(new ExceptionalProbe(), -8));

        // Boolean.getBoolean is true only when the system property exists and equals "true"
        // ignoring case, so query mode is off by default.
        boolean queryMode = Boolean.getBoolean("zendeno.persistenceQueryMode");
        payloadProbes.add(new ContextualInterceptor(new HibernateProbe(jpaProbe, queryMode), jpaContext, -14));
        payloadProbes.add(new ContextualInterceptor(new Hibernate4Probe(jpaProbe, queryMode), jpaContext, -15));
        payloadProbes.add(new ContextualInterceptor(new EclipseLinkProbe(jpaProbe, queryMode), jpaContext, -16));
        payloadProbes.add(new ContextualInterceptor(new OpenJpaProbe(jpaProbe, queryMode), jpaContext, -17));
        payloadProbes.add(new ContextualInterceptor(new MockJpaProbe(jpaProbe, queryMode), jpaContext, -18));

        // The prefix passed here matches the one registerInterceptions uses to build callee tags.
        AbstractProbeContext.registerCallees(payloadProbes, "com.zendeno.agent.callee.");

        // Provider probes are added only when this system property names a provider class.
        String providerName = System.getProperty(PROBE_PROVIDER_PROPERTY);
        try {
            if (providerName != null) {
                // Provider probes are appended after the built-in ones and receive ids 1, 2, … in
                // array order. With two probes, nextProbeId ends at 3.
                Probe[] probes = (Probe[]) AccessController.doPrivileged(new ProbeProviderAction(providerName));
                for (Probe probe : probes) {
                    System.err.println("ZendeNo> Registering probe " + probe.getClass().getName());
                    int probeId = nextProbeId++;
                    ProbeInterceptorContext context = new ProbeInterceptorContext(probe.getClass().getName(), PayloadCollector.class,
                            probe, probeId);
                    // Provider probes are marked with setAnnotateSecond, whereas probes created
                    // through createProbeFor use setAnnotateFirst.
                    context.getCollector().setAnnotateSecond(true);
                    allContexts.add(context);
                    payloadProbes.add(context);
                }
            }
        } catch (Throwable t) {
            // Any failure, including one inside a single probe's setup, stops the loop. Contexts
            // added before it stay in both lists and startup continues without the rest.
            System.err.println("ZendeNo> Error: could not register custom interceptors");
            System.err.println("ZendeNo> " + t);
            t.printStackTrace();
        } finally {
            // Runs even after a failure, so the limit always covers every id handed out at
            // startup.
            probeIdLimit = nextProbeId;
        }

        return payloadProbes;
    }

    /**
     * Resets the ids and names given to custom probes.
     */
    public static void reset() {
        // Ids at or above probeIdLimit, together with the name counter and the cache, belong only
        // to probes created after startup, so they can be handed out again.
        nextProbeId = probeIdLimit;
        customNameCounter = 1;
        probeCache.clear();
    }

    /**
     * Creates a context for a custom probe, registers it and starts recording.
     *
     * @param probe the custom probe
     * @return null when the probe has no meta data.
     */
    public static ProbeInterceptorContext createProbeFor(Probe probe) {
        ProbeInterceptorContext probeContext = null;
        // The cast requires the meta data to be a MetaDataImpl. A probe without meta data gets no
        // context and the method returns null.
        MetaDataImpl metaData = (MetaDataImpl) probe.getMetaData();
        if (metaData != null) {
            // The cache is keyed by the meta data object, so repeated calls with equal meta data
            // reuse the same name and id while still building a fresh context each time.
            NameIndexPair pair = (NameIndexPair) probeCache.get(metaData);
            if (pair == null) {
                pair = new NameIndexPair();
                if (metaData.isPayload()) {
                    // Only payload probes consume an id. For the others the index keeps its
                    // default, and the check below skips registration.
                    pair.index = nextProbeId++;
                }
                // For example, the first payload probe with nextProbeId at 3 gets id 3 and the
                // name "custom.1", and nextProbeId moves to 4.
                pair.name = "custom." + customNameCounter++;
                probeCache.put(metaData, pair);
            }
            probeContext = new ProbeInterceptorContext(pair.name, PayloadCollector.class, probe);
            probeContext.getCollector().setAnnotateFirst(true);
            // A probe with an id is entered directly into the current interception table, and its
            // context is limited to that id.
            if (pair.index > 0) {
                addInterception(pair.index, probeContext);
                probeContext.setLimit(pair.index);
            }
            // The context is attached to the collector before recording starts, so the first
            // recorded data already has a destination.
            ProbeHandler.getJavaCollector().addProbeContext(probeContext);
            probeContext.getCollector().startRecording();
        }
        return probeContext;
    }

    /**
     * Returns the probe context registered for a specific callee id.
     */
    public static InterceptionListener getProbeContext(int calleeId) {
        // Returns null for an id that has no registered context.
        return (InterceptionListener) interceptionRegistry.get(calleeId);
    }

    public static void registerInterceptions(Collection payloadProbes) {
        // A copy is filled and swapped in afterwards, so readers of interceptionRegistry never see
        // a half-built table. Entries already present and not overwritten are kept.
        DefinitionMap newRegistry = new DefinitionTable(interceptionRegistry);
        List<InterceptionDefinition> list = new ArrayList<InterceptionDefinition>();
        // Every element must be an AbstractProbeContext. Another type fails with a
        // ClassCastException.
        for (AbstractProbeContext context : (Collection<AbstractProbeContext>) payloadProbes) {
            newRegistry.put(context.getOrder(), context);

            InterceptionMethod[] methods = context.getInterceptionMethods();
            if (methods != null) {
                for (InterceptionMethod method : methods) {
                    InterceptionDefinition definition;
                    // plain interception methods are wrapped in a definition so that the callee can be generated
                    if (method instanceof InterceptionDefinition) {
                        definition = (InterceptionDefinition) method;
                    } else {
                        definition = new InterceptionDefinition(method.getClassName(), method.getMethodName(), method.getMethodSignature(), 0).withoutEnterParameters();
                    }

                    // The callee name is converted from dotted to slash-separated form, and the
                    // context's id is attached so the generated callee can find its listener.
                    definition.setTag(context.calleeName("com.zendeno.agent.callee.").replace('.', '/'));
                    definition.setInterceptorId(context.getOrder());
                    // A missing signature becomes "*".
                    if (definition.getMethodSignature() == null) {
                        definition.setMethodSignature("*");
                    }
                    list.add(definition);
                }
            }
        }
        // The new table is in place before the callees are registered, so the ids carried by the
        // definitions can already be looked up.
        interceptionRegistry = newRegistry;
        InterceptionCallee.registerInterceptions(list.toArray(new InterceptionDefinition[list.size()]), true);
    }

    public static void addInterception(int id, AbstractProbeContext context) {
        // Writes into the table currently in use. A later registerInterceptions copies it, so the
        // entry is kept unless the same id is overwritten.
        interceptionRegistry.put(id, context);
    }

}
