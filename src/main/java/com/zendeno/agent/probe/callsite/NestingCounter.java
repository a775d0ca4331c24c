/*
 * Holds one call depth; decrementAndIsZero lowers it and reports reaching zero.
 */
package com.zendeno.agent.probe.callsite;

class NestingCounter {
    private int depth = 0;

    public void increment() {
        depth++;
    }

    public boolean decrementAndIsZero() {
        depth--;
        return depth == 0;
    }
}
