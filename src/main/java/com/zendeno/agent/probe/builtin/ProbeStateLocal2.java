package com.zendeno.agent.probe.builtin;

class ProbeStateLocal2 extends ThreadLocal
{
    final HBaseProbe owner;

    ProbeStateLocal2(HBaseProbe owner)
    {
        this.owner = owner;
    }

    protected HBaseAccessor newState()
    {
        return new HBaseAccessor(owner);
    }

    @Override
    protected Object initialValue()
    {
        return newState();
    }
}
