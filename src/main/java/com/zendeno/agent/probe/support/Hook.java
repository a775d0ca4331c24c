/*
 * Describes one hook by name, with before and after type lists, a type and a priority that
 * defaults to 0.
 */
package com.zendeno.agent.probe.support;

public @interface Hook {
    String name();

    TypeDescriptor[] before() default {};

    TypeDescriptor[] after() default {};

    TypeDescriptor type() default TypeDescriptor.UNKNOWN;

    int priority() default 0;
}
