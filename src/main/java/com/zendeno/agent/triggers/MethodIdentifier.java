package com.zendeno.agent.triggers;

import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.ConfigUtil;
import com.zendeno.api.agent.probe.InterceptionMethod;

/**
 * A method named in the config; equal identifiers name the same method (a map key).
 */
public class MethodIdentifier extends InterceptionMethod {

    public MethodIdentifier() {
        super(null, null, null);
    }

    public MethodIdentifier(XMLElement method) {
        super(method.getStringAttribute(ConfigUtil.classNameKey), method.getStringAttribute(ConfigUtil.methodNameKey),
                method.getStringAttribute(ConfigUtil.signatureKey));
    }

    public void init(String className, String methodName, String signature) {
        this.className = className;
        this.methodName = methodName;
        this.methodSignature = signature;
    }

    public String getSignature() {
        return methodSignature;
    }
}
