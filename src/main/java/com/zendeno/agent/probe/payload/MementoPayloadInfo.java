/*
 * A payload whose type is fixed at construction instead of being 0, and which carries an arbitrary
 * memento object exposed through getMemento and setMemento. Because type takes part in equals and
 * hashCode, payloads that differ only in type stay separate.
 */
package com.zendeno.agent.probe.payload;

import com.zendeno.agent.probe.collect.ProbeInterceptorContext;
import com.zendeno.api.agent.probe.PayloadInfo;

public class MementoPayloadInfo
        extends BasePayloadInfo
        implements PayloadInfo {
    /**
     * Not part of equality, hashing or write.
     */
    private Object memento;
    private int type;

    public MementoPayloadInfo(Object descriptor, Object memento, int type) {
        super(descriptor);
        this.memento = memento;
        this.type = type;
    }

    public MementoPayloadInfo(ProbeInterceptorContext ctx, String descr, Object memento, int type) {
        super(ctx, descr);
        this.memento = memento;
        this.type = type;
    }

    @Override
    public Object getMemento() {
        return memento;
    }

    @Override
    public void setMemento(Object memento) {
        this.memento = memento;
    }

    @Override
    public int getType() {
        return type;
    }
}
