/*
 * Tracks servlet request handling as paired enterRequest and exitRequest calls that share the
 * RequestState returned by getState(). Nested calls only raise and lower a depth counter, so only
 * the outermost tracked call does any work. On entry it reads the path, query and a timing header
 * through reflective resolver methods, creates a payload when recording, and opens timing and URL
 * call sites. On exit it sorts the outcome into one of four event types, closes those call sites,
 * records the payload and event, and resets the state. setConfiguration loads the URL settings,
 * and buildUrl and filterQuery apply them.
 */
package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.structures.TimedCallSite;
import com.zendeno.agent.probe.collect.ProbeInterceptorContext;
import com.zendeno.agent.probe.ClassRegistry;
import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.probe.support.ToggleState;
import com.zendeno.agent.util.Script;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Probe implementation for J2EE/servlet containers.
 */
public class ServletProbeImpl extends ServletProbe {
    /**
     * The mode of URLs.
     */
    private int urlMode;

    /**
     * The script to generate URLs.
     */
    private Script urlScript;

    /**
     * Parameter prefixes that are kept in the query string.
     */
    private static String keptParams[] = {};

    /**
     * Whether URLs are tracked as call sites and whether URLs are used as event descriptions.
     */
    private static boolean urlTracking, useUrlDescription;

    /**
     * Event type codes passed to customEvent and used as indices by the telemetry in getMetaData,
     * so their values must match the order of the names given to customTypeNames.
     */
    private static final int COMPLETED = 0;
    private static final int ERROR = 1;
    private static final int EXCEPTION = 2;
    private static final int NOT_FOUND = 3;

    /**
     * Creates an instance.
     */
    public ServletProbeImpl() {
        super("X-ejt-ws-cs");
    }

    /**
     * Returns the meta data to describe this probe.
     */
    @Override
    public ProbeMetaData getMetaData() {
        MetaDataImpl metaData = (MetaDataImpl) ProbeMetaData.create("Servlet/JSP").payload(true).events(true)
                .telemetry(true);
        metaData.startTelemetryGroup("Page Impressions", true);
        metaData.addCountTelemetry("Completed", new int[]{COMPLETED}, "pi", true);
        // Errors counts both ERROR and EXCEPTION events, so a thrown request and a request ending
        // with status 500 add to the same counter.
        metaData.addCountTelemetry("Errors", new int[]{ERROR, EXCEPTION}, "pe", true);
        metaData.addCountTelemetry("Not Found", new int[]{NOT_FOUND}, "pn", true);
        metaData.startTelemetryGroup("Average Request Duration");
        metaData.addAverageDurationTelemetry("Average Request Duration", new int[]{
                COMPLETED, ERROR, EXCEPTION, NOT_FOUND
        }, "rd", true);
        // Position in this array is the type code: index 0 names COMPLETED and index 3 names
        // NOT_FOUND.
        metaData.customTypeNames(new String[]{"Completed", "Error", "Exception", "Not Found"});

        return metaData;
    }

    @Override
    protected boolean isRequestTracked() {
        return true;
    }

    @Override
    protected boolean isDispatchEnabled() {
        return false;
    }

    /**
     * Handles entry into the intercepted method.
     */
    @Override
    protected void enterRequest(Object servlet, Object request) {
        RequestState requestState = getState();
        // The resolver is built from the first non-null request's class and kept only if valid, so
        // an invalid one is rebuilt on later calls.
        if (requestState.resolver == null && request != null) {
            MethodResolver resolver = new MethodResolver(request.getClass());
            if (resolver.isValid()) {
                requestState.resolver = resolver;
            }
        }
        // A null servlet gets kind 0, which is never tracked. Only kinds 1, 2 and 5 count as
        // tracked below.
        int kind = servlet == null ? 0
                : resolveKind(requestState, contextImpl, servlet.getClass(), request);
        if (requestState.depth > 0 && kind != 1 && kind != 2 && kind != 5) {
            kind = requestState.getKind(); // a nested call of another kind stays part of the request in progress
        }
        // The kind is stored before the tracked check so exitRequest reads the same value and
        // knows whether this call raised the depth.
        requestState.setKind(kind);
        if (kind == 1 || kind == 2 || kind == 5) {
            try {
                // Depth rises before any work, so the decrement in exitRequest still pairs with it
                // when later steps throw into the catch below.
                requestState.depth++;

                boolean traceRequestEnabled = isTracking();
                boolean eventEnabled = urlTracking || contextImpl.isRecording();
                // Only the outermost call extracts the URL, and only when tracing or event
                // recording is active.
                if (requestState.depth == 1 && (traceRequestEnabled || eventEnabled)) {
                    Class servletClass = servlet.getClass();
                    // An excluded servlet sets ignored, so exit skips events and call sites but
                    // still resets the state.
                    if (excludedServlets.contains(servletClass.getName())) {
                        requestState.ignored = true;
                    } else {
                        String url = null;
                        String query = null;
                        TimedCallSite timedCallSite = null;
                        try {
                            // Any reflection failure leaves url, query or timedCallSite null, and
                            // the request simply goes untimed or undescribed.
                            if (requestState.resolver != null) {
                                url = (String) requestState.resolver.pathMethod.invoke(request, OBJECTS_NO_PARAMETERS);
                                query = (String) requestState.resolver.queryMethod.invoke(request, OBJECTS_NO_PARAMETERS);
                                String timingString = (String) requestState.resolver.timingMethod.invoke(request, headerNameArgs);
                                if (timingString != null) {
                                    timedCallSite = TimedCallSite.parse(timingString);
                                }
                            }
                        } catch (Throwable e) {
                        }

                        if (url != null && eventEnabled) {
                            ServletPayloadInfo payloadInfo = null;
                            if (contextImpl.isRecording()) {
                                // The raw description keeps the full, unfiltered query: "/shop"
                                // with "a=1" gives "/shop?a=1". It is used at exit only when
                                // useUrlDescription is set.
                                requestState.pendingDescription = url + asQueryPrefix(query);
                                payloadInfo = new ServletPayloadInfo(null);
                                requestState.payload = payloadInfo;
                                ProbeHandler.fillTimingAndId(contextImpl, payloadInfo);
                            }

                            // buildUrl also runs when only urlTracking is on, because it opens the
                            // URL call site.
                            String usedUrl = buildUrl(url, query, requestState);
                            if (payloadInfo != null) {
                                // If the script returns null, the raw path without query becomes
                                // the description.
                                payloadInfo.setDescription(contextImpl, usedUrl != null ? usedUrl : url);
                            }
                        }

                        if (timedCallSite != null && traceRequestEnabled) {
                            requestState.timingCallId = requestState.threadManager.enterInterceptionMethod(timedCallSite);
                        }
                    }
                }
                // jspDepth counts kind-2 calls so that resolveKind caches display names only
                // outside any such call.
                if (kind == 2) {
                    requestState.jspDepth++;
                }
            } catch (Throwable e) {
                try {
                    handleThrowable(e);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    private static String asQueryPrefix(String query) {
        // A null or blank query gives "", and any other query is prefixed with "?" untrimmed.
        return query == null || query.trim().length() == 0 ? "" : ("?" + query);
    }

    /**
     * Handles exit from interception.
     */
    @Override
    protected void exitRequest(Throwable throwable) {
        RequestState requestState = getState();
        int kind = requestState.getKind();
        if (kind == 1 || kind == 2 || kind == 5) {
            // Guards against an exit with no matching entry driving the depth negative.
            if (requestState.depth > 0) {
                requestState.depth--;
                if (requestState.depth == 0) {
                    try {
                        if (!requestState.ignored) {
                            int type = COMPLETED;
                            String pendingDescription = null;
                            Object timingResult = null;
                            // A payload exists only if recording was on at entry. Without one the
                            // type stays COMPLETED, timingResult stays null and no event is added.
                            if (requestState.payload != null) {
                                requestState.payload.calculateTime(contextImpl);
                                contextImpl.recordPayload(requestState.payload);

                                // Without useUrlDescription, error cases fall back to the
                                // payload's description, and a successful request leaves the
                                // event's own descriptor.
                                if (useUrlDescription) {
                                    if (requestState.pendingDescription != null) {
                                        pendingDescription = requestState.pendingDescription;
                                    }
                                }
                                if (throwable != null) {
                                    type = EXCEPTION;
                                    if (pendingDescription == null) {
                                        pendingDescription = requestState.payload.getDescription();
                                    }
                                    // Exactly one level of cause is unwrapped: a wrapper whose
                                    // cause is an IOException is reported as the IOException.
                                    if (throwable.getCause() != null) {
                                        throwable = throwable.getCause();
                                    }
                                    timingResult = throwable;

                                    // toString of the throwable may itself throw, so the class
                                    // name serves as a fallback.
                                    try {
                                        pendingDescription += " (Throwable: " + throwable.toString() + ")";
                                    } catch (Throwable e) {
                                        pendingDescription += " (Throwable: " + throwable.getClass().getName() + ")";
                                    }
                                } else if (requestState.status == 404) {
                                    timingResult = requestState.status;
                                    type = NOT_FOUND;
                                } else if (requestState.status >= 400) {
                                    timingResult = requestState.status;
                                    type = ERROR;
                                    if (pendingDescription == null) {
                                        pendingDescription = requestState.payload.getDescription();
                                    }
                                    pendingDescription += " (Status " + requestState.status + ")";
                                }
                            }
                            // The timing call site is closed before the URL call site, and both
                            // receive the same result.
                            if (requestState.timingCallId != 0) {
                                requestState.threadManager.exitInterceptionMethod(requestState.timingCallId, timingResult);
                            }
                            // When closing the URL call site returns false, the event type is
                            // forced back to COMPLETED.
                            if (requestState.urlCallId != 0 && !requestState.threadManager.exitInterceptionMethod(requestState.urlCallId, timingResult)) {
                                type = COMPLETED;
                            }
                            if (requestState.payload != null) {
                                BaseProbeEvent event = (BaseProbeEvent) contextImpl.customEvent(requestState.threadManager, requestState.payload, type, null);
                                if (pendingDescription != null) {
                                    event.withDescriptor(contextImpl, pendingDescription);
                                }
                                contextImpl.addEvent(event);
                            }
                        }
                    } finally {
                        // Reset runs in finally so that a failure while recording still clears
                        // this request's state.
                        requestState.reset();
                    }
                }
            }
            // jspDepth drops on every kind-2 exit, mirroring the increment on every kind-2 entry.
            if (kind == 2 && requestState.jspDepth > 0) {
                requestState.jspDepth--;
            }
        }
    }

    /**
     * Determines the kind of the servlet's class, caching it in the registry.
     *
     * @param servletClass the servlet's class
     * @param request      the request, used to obtain a description, may be null
     * @return the kind of the servlet's class
     */
    private int resolveKind(RequestState requestState, ProbeInterceptorContext context, Class servletClass, Object request) {
        ClassRegistry registry = context.getClassRegistry();
        Integer knownKind = registry.getComponentType(servletClass);
        // Detection runs only on the first sighting of a class. After that the registered kind is
        // returned directly.
        if (knownKind == null) {
            int kind = registry.detectComponentType(servletClass);
            registry.registerIfAbsent(servletClass, kind);
            // The display name is cached only when a kind-2 class is first seen outside any kind-2
            // call, using the request that triggered detection.
            if (request != null && kind == 2 && requestState.jspDepth == 0) {
                cacheDescription(requestState, registry, servletClass, request);
            }
            return kind;
        }
        else {
            return knownKind;
        }
    }

    private void cacheDescription(RequestState requestState, ClassRegistry registry, Class servletClass, Object request) {
        if (request != null && requestState.resolver != null) {
            try {
                // The result is registered only if it is a String. Reflection errors leave no
                // display name.
                Object result = requestState.resolver.describeMethod.invoke(request, OBJECTS_NO_PARAMETERS);
                if (result instanceof String) {
                    registry.registerDisplayName(servletClass, servletClass.getName(), (String) result, 2);
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Returns the evaluated URL.
     */
    public String buildUrl(String uri, String queryString, RequestState requestState) {
        String urlString = null;
        try {
            // URL mode 3: the URL is built by the configured script
            if (urlScript != null && urlMode == 3) {
                try {
                    urlString = (String) urlScript.evaluate(new Object[]{uri, queryString});
                } catch (Throwable e) {
                    urlString = uri + filterQuery(queryString);
                }
            } else {
                urlString = uri + filterQuery(queryString);
            }
            // The call site is named "URL: " plus the result. A null script result opens no call
            // site.
            if (urlString != null && urlTracking) {
                requestState.urlCallId = requestState.threadManager.enterInterceptionMethod("URL: " + urlString);
            }
        } catch (Throwable e) {
        }
        return urlString;
    }

    /**
     * Filters the query string according to the kept parameter prefixes.
     */
    private String filterQuery(String queryString) {
        // URL mode 2: only the kept parameters are included
        if (queryString != null && keptParams.length != 0 && urlMode == 2) {
            // With prefixes {"id=","page="}, the query "id=7&sort=asc&page=2" becomes
            // "?id=7&page=2". The break adds each parameter at most once, and no match gives "".
            StringTokenizer st2 = new StringTokenizer(queryString, "&");
            StringBuilder filteredQuery = new StringBuilder();
            while (st2.hasMoreTokens()) {
                String param = st2.nextToken();
                for (String keptParam : keptParams) {
                    if (param.startsWith(keptParam)) {
                        if (filteredQuery.length() > 0) {
                            filteredQuery.append('&');
                        }
                        filteredQuery.append(param);
                        break;
                    }
                }
            }
            String q = filteredQuery.toString();
            return q.length() == 0 ? "" : ("?" + q);
        } else {
            // Outside mode 2, or with no kept prefixes, the query is dropped entirely.
            return "";
        }
    }

    @Override
    public void setConfiguration(ProbeConfiguration probeConfiguration, ToggleState toggles, boolean reconfigure) {
        super.setConfiguration(probeConfiguration, toggles, reconfigure);
        // urlTracking, useUrlDescription and keptParams are static, so configuring one instance
        // changes them for every instance. urlMode and urlScript stay per instance.
        if (probeConfiguration instanceof ServletProbeConfig) {
            ServletProbeConfig servletProbeConfig = (ServletProbeConfig) probeConfiguration;
            urlTracking = servletProbeConfig.isUrlTracking();
            useUrlDescription = servletProbeConfig.isUseUrlDescription();
            urlScript = servletProbeConfig.getUrlScript();
            urlMode = servletProbeConfig.getUrlMode();
            String keptParamString = servletProbeConfig.getKeptParamString();
            parseParamPrefixes(keptParamString);
        }
        // A disabled toggle turns URL call sites off even if the configuration enabled them.
        if (toggles == ToggleState.DISABLED) {
            urlTracking = false;
        }
    }

    private static String[] parseParamPrefixes(String params) {
        String[] old = keptParams;
        if (params != null) {
            StringTokenizer st = new StringTokenizer(params, ",");
            ArrayList prefixes = new ArrayList();
    		while (st.hasMoreTokens()) {
                // Each prefix is trimmed and given "=", so " id, page" yields {"id=","page="} and
                // "id" no longer matches "idx=1".
                prefixes.add(st.nextToken().trim() + "=");
            }
            // A null string leaves the previous prefixes in place. The returned old array is
            // ignored by setConfiguration.
            keptParams = (String[]) prefixes.toArray(new String[prefixes.size()]);
        }
        return old;
    }
}
