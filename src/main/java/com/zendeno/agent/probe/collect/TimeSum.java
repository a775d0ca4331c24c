/*
 * Holds one mutable long total, which starts at zero.
 */
package com.zendeno.agent.probe.collect;

class TimeSum {
    long total;
}
