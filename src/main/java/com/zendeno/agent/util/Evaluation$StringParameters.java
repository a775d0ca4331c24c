package com.zendeno.agent.util;

/** @exclude */
class Evaluation$StringParameters {
    String value;
    int filterType;
    boolean ignoreCase;

    Evaluation$StringParameters(String value, int filterType, boolean ignoreCase) {
        this.value = value;
        this.filterType = filterType;
        this.ignoreCase = ignoreCase;
    }
}
