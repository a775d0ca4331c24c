package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.IOException;

public class RmiConfiguration extends ProbeConfiguration {
    private static final String SPLIT_KEY = "split";
    private static final String RECORD_CLIENT_KEY = "recordClient";
    private static final String RECORD_SERVER_KEY = "recordServer";
    public static final int SPLIT_OFF = 0;
    public static final int SPLIT_ON = 1;
    public static final int SPLIT_AUTO = 2;
    private int splitMode = SPLIT_ON;
    private boolean recordClient = true;
    private boolean recordServer = true;

    public int getSplitMode() {
        return this.splitMode;
    }

    public void setSplitMode(int splitMode) {
        this.splitMode = splitMode;
    }

    public boolean isRecordClient() {
        return this.recordClient;
    }

    public void setRecordClient(boolean recordClient) {
        this.recordClient = recordClient;
    }

    public boolean isRecordServer() {
        return this.recordServer;
    }

    public void setRecordServer(boolean recordServer) {
        this.recordServer = recordServer;
    }

    @Override
    public void configure(XMLElement element) throws IOException {
        super.configure(element);
        this.splitMode = element.getIntAttribute("split", this.splitMode);
        this.recordClient = element.getBooleanAttribute("recordClient", this.recordClient);
        this.recordServer = element.getBooleanAttribute("recordServer", this.recordServer);
    }

    @Override
    public void bindElement(Object source) {
        this.splitMode = Integer.parseInt(getAttribute(source, "split", String.valueOf(this.splitMode)));
        this.recordClient = Boolean.valueOf(getAttribute(source, "recordClient", String.valueOf(this.recordClient)));
        this.recordServer = Boolean.valueOf(getAttribute(source, "recordServer", String.valueOf(this.recordServer)));
    }

    @Override
    public void unbindElement(Object target) {
        setAttribute(target, "split", String.valueOf(this.splitMode));
        setAttribute(target, "recordClient", String.valueOf(this.recordClient));
        setAttribute(target, "recordServer", String.valueOf(this.recordServer));
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof RmiConfiguration)) {
            return false;
        } else {
            RmiConfiguration configuration = (RmiConfiguration)other;
            if (this.recordClient != configuration.recordClient) {
                return false;
            } else if (this.recordServer != configuration.recordServer) {
                return false;
            } else {
                return this.splitMode == configuration.splitMode;
            }
        }
    }

    @Override
    public int hashCode() {
        byte prime = 31;
        byte seed = 0;
        int result = prime * seed + this.splitMode;
        result = prime * result + (this.recordClient ? 1 : 0);
        result = prime * result + (this.recordServer ? 1 : 0);
        return result;
    }
}
