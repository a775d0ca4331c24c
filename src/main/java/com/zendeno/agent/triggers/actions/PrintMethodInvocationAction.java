/*
 * Supplies an interceptor probe that prints each intercepted method's enter, normal exit and
 * exception exit to the trigger log, listing declaring class, name and signature plus the receiver
 * and arguments on entry, the return value or throwable on exit. The printStackTrace attribute,
 * default false, adds the current call stack on entry. Construction goes straight through the
 * protected parent constructor, so no class is loaded by name.
 */
package com.zendeno.agent.triggers.actions;

import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.agent.triggers.TriggerLog;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.InterceptorContext;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

public class PrintMethodInvocationAction extends InvokeInterceptorAction {
    
    public PrintMethodInvocationAction(XMLElement xmlElement) {
        super(new Interceptor(xmlElement.getBooleanAttribute("printStackTrace", false)));
    }
    
    static class Interceptor extends AbstractInterceptorProbe {
        
        private boolean printStackTrace;

        /**
         * The flag is fixed per action, taken from the XML at construction.
         */
        public Interceptor(boolean printStackTrace) {
            this.printStackTrace = printStackTrace;
        }

        /**
         * paramValues is shown via Arrays.asList, so arrays print as their element lists, e.g. [a,
         * 3].
         */
        public void interceptionEnter(InterceptorContext ctx, Object self, Class currentClass,
                String declaringClass, String methodName,
                String methodSignature, Object[] paramValues) {
            TriggerLog.out.println("trigger method enter:");
            TriggerLog.out.println("  declaringClass " + declaringClass);
            TriggerLog.out.println("  methodName " + methodName);
            TriggerLog.out.println("  methodSignature " + methodSignature);
            TriggerLog.out.println("  object " + self);
            TriggerLog.out.println("  parameters " + Arrays.asList(paramValues));
            // The stack is captured by creating, not throwing, an Exception here, so its trace
            // starts inside interceptionEnter and continues through the intercepted call's
            // callers.
            if (printStackTrace) {
                TriggerLog.out.println("  stack trace: ");
                StringWriter sw = new StringWriter();
                Exception ex = new Exception("Stack trace");
                ex.printStackTrace(new PrintWriter(sw, true));
                TriggerLog.out.print(sw.toString());
            }
            // Only the enter record ends with a blank line; exit records follow without
            // separation.
            TriggerLog.out.println();
        }

        public void interceptionExit(InterceptorContext ctx, Class currentClass,
                String declaringClass, String methodName,
                String methodSignature, Object returnValue) {
            TriggerLog.out.println("trigger method exit:");
            TriggerLog.out.println("  declaringClass " + declaringClass);
            TriggerLog.out.println("  methodName " + methodName);
            TriggerLog.out.println("  methodSignature " + methodSignature);
            TriggerLog.out.println("  return value " + returnValue);
        }

        /**
         * Only the throwable's toString is printed, not its stack trace.
         */
        public void interceptionExceptionExit(InterceptorContext ctx, Class currentClass,
                String declaringClass, String methodName,
                String methodSignature, Throwable t) {
            TriggerLog.out.println("trigger method exception exit:");
            TriggerLog.out.println("  declaringClass " + declaringClass);
            TriggerLog.out.println("  methodName " + methodName);
            TriggerLog.out.println("  methodSignature " + methodSignature);
            TriggerLog.out.println("  throwable " + t);
        }

        public InterceptionMethod[] getInterceptionMethods() {
            return null;
        }
        
    }

}
