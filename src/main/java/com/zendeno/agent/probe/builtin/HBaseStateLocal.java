/*
 * Gives each thread its own HBaseAccessor, built for the shared HBaseProbe owner.
 */
package com.zendeno.agent.probe.builtin;

class HBaseStateLocal extends ThreadLocal
{
    final HBaseProbe owner;

    HBaseStateLocal(HBaseProbe owner)
    {
        this.owner = owner;
    }

    protected HBaseAccessor newState()
    {
        return new HBaseAccessor(owner);
    }

    /**
     * ThreadLocal calls this on a thread's first get(), or again after remove().
     */
    @Override
    protected Object initialValue()
    {
        return newState();
    }
}
