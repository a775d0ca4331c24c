/*
 * An empty package-private class with no fields or methods.
 */
package com.zendeno.agent.triggers.actions;

class RunInterceptorScriptActionClosure {
}
