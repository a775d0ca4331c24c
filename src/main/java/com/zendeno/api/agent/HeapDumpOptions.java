package com.zendeno.api.agent;

/**
 * Options for {@link Controller#triggerHeapDump(HeapDumpOptions)}. Each setter changes this
 * object and returns it, so calls can be chained.
 */
public class HeapDumpOptions {

    /**
     * The options used by {@link Controller#triggerHeapDump()}: full GC, all objects, primitive
     * data and retained sizes.
     */
    public static final HeapDumpOptions DEFAULT = new HeapDumpOptions();

    private boolean fullGc = true;
    private boolean selectRecorded = false;
    private boolean primitiveData = true;
    private boolean calculateRetainedSizes = true;

    /**
     * Whether a full garbage collection is done before the heap dump.
     *
     * @param fullGc the flag
     * @return this object
     */
    public HeapDumpOptions fullGc(boolean fullGc) {
        this.fullGc = fullGc;
        return this;
    }

    /**
     * Whether only objects recorded by allocation recording are selected.
     *
     * @param selectRecorded the flag
     * @return this object
     */
    public HeapDumpOptions selectRecorded(boolean selectRecorded) {
        this.selectRecorded = selectRecorded;
        return this;
    }

    /**
     * Whether primitive data is included in the heap dump.
     *
     * @param primitiveData the flag
     * @return this object
     */
    public HeapDumpOptions primitiveData(boolean primitiveData) {
        this.primitiveData = primitiveData;
        return this;
    }

    /**
     * Whether retained sizes are calculated.
     *
     * @param calculateRetainedSizes the flag
     * @return this object
     */
    public HeapDumpOptions calculateRetainedSizes(boolean calculateRetainedSizes) {
        this.calculateRetainedSizes = calculateRetainedSizes;
        return this;
    }

    public boolean isFullGc() {
        return fullGc;
    }

    public boolean isSelectRecorded() {
        return selectRecorded;
    }

    public boolean isPrimitiveData() {
        return primitiveData;
    }

    public boolean isCalculateRetainedSizes() {
        return calculateRetainedSizes;
    }
}
