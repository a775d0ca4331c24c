package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.Script;

import java.io.IOException;

/**
 * Settings of the servlet probe: how request URLs are described and tracked.
 */
public class ServletProbeConfig extends ProbeConfiguration {

    public static final String URL_SCRIPT_NAME = "urlScript";
    private static final String URL_TRACKING_ATTR = "urlTracking";
    private static final String USE_URL_DESCRIPTION_ATTR = "useUrlDescription";
    private static final String URL_MODE_ATTR = "urlMode";
    private static final String KEPT_PARAMS_ATTR = "keptParams";

    // 1: the URI alone, 2: the URI with the kept query parameters, 3: built by the URL script
    private static final int URL_MODE_URI = 1;

    private boolean urlTracking;
    private boolean useUrlDescription;
    private int urlMode = URL_MODE_URI;
    private String keptParamString = "";

    public boolean isUrlTracking() {
        return urlTracking;
    }

    public boolean isUseUrlDescription() {
        return useUrlDescription;
    }

    public int getUrlMode() {
        return urlMode;
    }

    public String getKeptParamString() {
        return keptParamString;
    }

    public Script getUrlScript() {
        return getScript(URL_SCRIPT_NAME);
    }

    @Override
    public void configure(XMLElement element) throws IOException {
        super.configure(element);
        urlTracking = element.getBooleanAttribute(URL_TRACKING_ATTR, false);
        useUrlDescription = element.getBooleanAttribute(USE_URL_DESCRIPTION_ATTR, false);
        urlMode = element.getIntAttribute(URL_MODE_ATTR, URL_MODE_URI);
        keptParamString = element.getStringAttribute(KEPT_PARAMS_ATTR, "");
    }

    @Override
    public void bindElement(Object element) {
        urlTracking = Boolean.parseBoolean(getAttribute(element, URL_TRACKING_ATTR, "false"));
        useUrlDescription = Boolean.parseBoolean(getAttribute(element, USE_URL_DESCRIPTION_ATTR, "false"));
        urlMode = Integer.parseInt(getAttribute(element, URL_MODE_ATTR, String.valueOf(URL_MODE_URI)));
        keptParamString = getAttribute(element, KEPT_PARAMS_ATTR, "");
    }

    @Override
    public void unbindElement(Object element) {
        setAttribute(element, URL_TRACKING_ATTR, Boolean.toString(urlTracking));
        setAttribute(element, USE_URL_DESCRIPTION_ATTR, Boolean.toString(useUrlDescription));
        setAttribute(element, URL_MODE_ATTR, String.valueOf(urlMode));
        setAttribute(element, KEPT_PARAMS_ATTR, keptParamString);
    }

    @Override
    public String[] getScriptNames() {
        return new String[] {URL_SCRIPT_NAME};
    }
}
