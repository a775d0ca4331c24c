package com.zendeno.agent.triggers;

import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.ConfigUtil;

public class MethodIdentifier {

    private String className;
    private String methodName;
    private String signature;

    public MethodIdentifier() {
    }

    public MethodIdentifier(XMLElement method) {
        init(method.getStringAttribute(ConfigUtil.classNameKey), method.getStringAttribute(ConfigUtil.methodNameKey),
                method.getStringAttribute(ConfigUtil.signatureKey));
    }

    public void init(String className, String methodName, String signature) {
        this.className = className;
        this.methodName = methodName;
        this.signature = signature;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getSignature() {
        return signature;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MethodIdentifier)) {
            return false;
        }
        MethodIdentifier that = (MethodIdentifier)o;
        return equal(className, that.className) && equal(methodName, that.methodName) && equal(signature, that.signature);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public int hashCode() {
        int result = className != null ? className.hashCode() : 0;
        result = 31 * result + (methodName != null ? methodName.hashCode() : 0);
        result = 31 * result + (signature != null ? signature.hashCode() : 0);
        return result;
    }
}
