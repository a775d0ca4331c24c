/*
 * Reads getters and one field of MongoDB driver objects by reflection, on whatever class each
 * argument has. Every read passes its slot to an inherited resolve helper, stores the Method or
 * Field that comes back, then invokes or reads through it. Each slot starts as the unresolved
 * placeholder and is fed back in on the next call. MongoProbe keeps one instance per thread as its
 * call state.
 */
package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.agent.probe.ProbeCallState;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class MongoFieldAccessor extends ProbeCallState {

    private Method getOpCodeMethod = unresolvedMethod;
    private Method getValueMethod = unresolvedMethod;
    private Method getNameMethod = unresolvedMethod;
    private Method getQueryMethod = unresolvedMethod;
    private Method getAltQueryMethod = unresolvedMethod;
    private Field keysField = unresolvedField;

    MongoFieldAccessor(AbstractInterceptorProbe probe) {
        super(probe);
    }

    public Object readOpCode(Object op) {
        this.getOpCodeMethod = resolveDeclaredMethod(this.getOpCodeMethod, op.getClass(), "getOpCode");
        return this.invokeMethod(this.getOpCodeMethod, op);
    }

    public Object readQuery(Object op) {
        this.getQueryMethod = resolveDeclaredMethod(this.getQueryMethod, op.getClass(), "getQuery");
        return this.invokeMethod(this.getQueryMethod, op);
    }

    /**
     * This slot is kept apart from readQuery's and is resolved with resolveMethod rather than
     * resolveDeclaredMethod, so the two getQuery lookups never share a result.
     */
    public Object readAltQuery(Object op) {
        this.getAltQueryMethod = resolveMethod(this.getAltQueryMethod, op.getClass(), "getQuery");
        return this.invokeMethod(this.getAltQueryMethod, op);
    }

    public Object readKeys(Object param) {
        this.keysField = resolveField(this.keysField, param.getClass(), "keys");
        return this.getFieldValue(this.keysField, param);
    }

    public String readName(Object collName) {
        this.getNameMethod = resolveMethod(this.getNameMethod, collName.getClass(), "getName");
        return (String) this.invokeMethod(this.getNameMethod, collName);
    }

    public Integer readValue(Object opCode) {
        this.getValueMethod = resolveDeclaredMethod(this.getValueMethod, opCode.getClass(), "getValue");
        return (Integer) this.invokeMethod(this.getValueMethod, opCode);
    }
}
