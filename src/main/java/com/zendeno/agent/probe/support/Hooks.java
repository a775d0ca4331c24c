/*
 * Runtime-retained container that groups several Hook annotations on one element.
 */
package com.zendeno.agent.probe.support;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Hooks {
    Hook[] value();
}
