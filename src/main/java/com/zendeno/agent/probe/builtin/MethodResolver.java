package com.zendeno.agent.probe.builtin;

import java.lang.reflect.Method;

/**
 * The HttpServletRequest methods the servlet probe calls, resolved through the loader of a request class.
 */
class MethodResolver {

    private static final String REQUEST_CLASS = "javax.servlet.http.HttpServletRequest";

    Method pathMethod;
    Method queryMethod;
    Method timingMethod;
    Method describeMethod;

    MethodResolver(Class requestClass) {
        try {
            Class type = Class.forName(REQUEST_CLASS, false, requestClass.getClassLoader());
            if (type.isAssignableFrom(requestClass)) {
                pathMethod = type.getMethod("getRequestURI");
                queryMethod = type.getMethod("getQueryString");
                timingMethod = type.getMethod("getHeader", String.class);
                describeMethod = type.getMethod("getServletPath");
            }
        } catch (Throwable t) {
        }
    }

    boolean isValid() {
        return describeMethod != null;
    }
}
