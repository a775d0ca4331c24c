package com.zendeno.agent.probe;

import com.zendeno.agent.Agent;

import java.io.Serializable;
import java.nio.ByteOrder;

public class ProbeHandler$CallSite implements Serializable {
    private int id;
    private long methodId;
    private int executionCount;
    private int type;

    public ProbeHandler$CallSite() {
    }

    public ProbeHandler$CallSite(int id) {
        this.id = id;
        this.executionCount = 1;
    }

    public ProbeHandler$CallSite(int id, long methodId) {
        this(id);
        // On little-endian platforms the method id is converted through ProbeHandler
        if(ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) {
            if(ProbeHandler.IS_32_BIT) {
                this.methodId = ProbeHandler.access$200((int)methodId);
            } else {
                this.methodId = ProbeHandler.access$300(methodId);
            }
        } else {
            this.methodId = methodId;
        }

    }

    public ProbeHandler$CallSite(ProbeHandler$CallSite that) {
        this.id = that.id;
        this.methodId = that.methodId;
        this.executionCount = that.executionCount;
        this.type = that.type;
    }

    public long getMethodId() {
        return this.methodId;
    }

    public void setMethodId(long methodId) {
        this.methodId = methodId;
    }

    public int getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void incrementExecutionCount() {
        if(this.executionCount != -1) {
            ++this.executionCount;
        }

    }

    public boolean decrementExecutionCount() {
        if(this.executionCount != -1) {
            --this.executionCount;
        }

        return this.executionCount == 0;
    }

    public void setMultipleExecution() {
        this.executionCount = -1;
    }

    public int getId() {
        return this.id;
    }

    public ProbeHandler$CallSite init(int id, long methodId) {
        this.id = id;
        this.methodId = methodId;
        return this;
    }

    public String toString() {
        return "C1:" + Integer.toString(this.id, 36) + ":" + Long.toString(this.methodId, 36) + ":" + this.type;
    }

    public String toRemoteString() {
        return getRemoteString(this.id, Agent.getInstanceId(), this.methodId, this.type);
    }

    public static String getRemoteString(int id, long instanceId, long methodId, int type) {
        return "R1:" + Integer.toString(id, 36) + ":" + Long.toString(instanceId, 36) + ":" + Long.toString(methodId, 36) + ":" + type;
    }

    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        } else if(!(obj instanceof ProbeHandler$CallSite)) {
            return false;
        } else {
            ProbeHandler$CallSite other = (ProbeHandler$CallSite)obj;
            return this.id == other.id;
        }
    }

    public int hashCode() {
        return this.id;
    }
}
