package com.zendeno.agent.probe.collect;

class TimerState {
    long startTime;
}
