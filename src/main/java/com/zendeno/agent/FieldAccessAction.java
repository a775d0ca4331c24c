/*
 * Looks up a declared field on String by name, makes it accessible and stores it in
 * InstrumentationCallee. A missing field surfaces as NoSuchFieldException.
 */
package com.zendeno.agent;

import java.security.PrivilegedExceptionAction;

final class FieldAccessAction implements PrivilegedExceptionAction {

     public Object run() throws NoSuchFieldException {
          InstrumentationCallee.zendenoCallAgentField = String.class.getDeclaredField("zendenoCallAgent");
          InstrumentationCallee.zendenoCallAgentField.setAccessible(true);
          return null;
     }

}
