package com.zendeno.api.agent;

/**
 * Selects the kinds of call sites that are tracked across threads during CPU or allocation
 * recording. Kinds that are not set are not tracked. Each setter changes this object and returns
 * it, so calls can be chained.
 */
public class TrackingOptions {

    private boolean threadStart;
    private boolean executors;
    private boolean awt;
    private boolean swt;
    private boolean rmi;
    private boolean remoteEjb;
    private boolean webServices;

    public TrackingOptions threadStart(boolean threadStart) {
        this.threadStart = threadStart;
        return this;
    }

    public TrackingOptions executors(boolean executors) {
        this.executors = executors;
        return this;
    }

    public TrackingOptions awt(boolean awt) {
        this.awt = awt;
        return this;
    }

    public TrackingOptions swt(boolean swt) {
        this.swt = swt;
        return this;
    }

    public TrackingOptions rmi(boolean rmi) {
        this.rmi = rmi;
        return this;
    }

    public TrackingOptions remoteEjb(boolean remoteEjb) {
        this.remoteEjb = remoteEjb;
        return this;
    }

    public TrackingOptions webServices(boolean webServices) {
        this.webServices = webServices;
        return this;
    }

    public boolean isThreadStart() {
        return threadStart;
    }

    public boolean isExecutors() {
        return executors;
    }

    public boolean isAwt() {
        return awt;
    }

    public boolean isSwt() {
        return swt;
    }

    public boolean isRmi() {
        return rmi;
    }

    public boolean isRemoteEjb() {
        return remoteEjb;
    }

    public boolean isWebServices() {
        return webServices;
    }
}
