package com.zendeno.api.agent.probe;

/**
 * A method that an interceptor probe intercepts. A class name of null means any class.
 */
public class InterceptionMethod {

    protected String className;
    protected String methodName;
    protected String methodSignature;

    public InterceptionMethod(String className, String methodName, String methodSignature) {
        this.className = className;
        this.methodName = methodName;
        this.methodSignature = methodSignature;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getMethodSignature() {
        return methodSignature;
    }

    public boolean equals(Object other) {
        if (this == other)
            return true;
        if ((other == null) || (getClass() != other.getClass()))
            return false;
        InterceptionMethod that = (InterceptionMethod)other;
        if (className != null ? !className.equals(that.className) : that.className != null)
            return false;
        if (methodName != null ? !methodName.equals(that.methodName) : that.methodName != null)
            return false;
        if (methodSignature != null ? !methodSignature.equals(that.methodSignature) : that.methodSignature != null)
            return false;
        return true;
    }

    public int hashCode() {
        int i = className != null ? className.hashCode() : 0;
        i = 31 * i + (methodName != null ? methodName.hashCode() : 0);
        i = 31 * i + (methodSignature != null ? methodSignature.hashCode() : 0);
        return i;
    }

    public String toString() {
        return "InterceptionMethod{className='" + className + "', methodName='" + methodName + "', methodSignature='" + methodSignature + "'}";
    }
}
