/*
 * Reports thread blocking to native code: timed sleeps, and park enter and exit on
 * java.util.concurrent synchronizers. For a park blocker it searches, by reflection and once per
 * class, for a Thread-typed field named owner or exclusiveOwnerThread. If such a field is found,
 * the park is reported as a contended enter blocked by the thread it holds; otherwise it is
 * reported as a wait. Results are cached in a concurrent map, and prepare fills that map ahead of
 * time for common JDK lock and synchronizer classes.
 */
package com.zendeno.agent;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.util.concurrent.ConcurrentHashMap;

public class LockManager
{
    /**
     * Class-to-OwnerFieldInfo cache shared by all parking threads; ConcurrentHashMap lets them
     * read and insert without external locking.
     */
    private static ConcurrentHashMap classToOwnerFieldInfo = new ConcurrentHashMap();

    private native static void registerContendedEnter(Thread thread, Thread blocker, Object object);
    public native static void registerWait(Thread thread, Object object);
    private native static void finished(Thread thread);
    public native static void handleSleep(Thread thread, boolean flag);

    public static void __ejt_sleep(long millis) throws InterruptedException
    {
        Thread currentThread = Thread.currentThread();
        try
        {
            // handleSleep(true) comes before the sleep, and the finally block makes sure
            // handleSleep(false) runs even when the sleep is interrupted and throws.
            handleSleep(currentThread, true);
            Thread.sleep(millis);
        }
        finally
        {
            handleSleep(currentThread, false);
        }
    }

    public static void __ejt_parkEnter(Object blocker)
    {
        // A null blocker yields no field and is reported through registerWait with a null object.
        Field ownerField = getOwnerField(blocker);
        if (ownerField != null)
        {
            // The owner is read at park time and may be null if the field holds no thread or
            // cannot be read.
            registerContendedEnter(Thread.currentThread(), getOwner(blocker, ownerField), blocker);
        }
        else
            registerWait(Thread.currentThread(), blocker);
    }

    public static void __ejt_parkExit(Object blocker)
    {
        // The blocker is not consulted; only the current thread is reported as finished.
        finished(Thread.currentThread());
    }

    static void prepare()
    {
        // Any ClassNotFoundException ends prepare at that point, leaving the later classes
        // uncached; they are then searched on their first park.
        try
        {
            // Goes through getOwnerFieldForClass so the result is cached; in the JDK, the search
            // for these ReentrantLock syncs climbs to AbstractOwnableSynchronizer's
            // exclusiveOwnerThread.
            getOwnerFieldForClass(Class.forName("java.util.concurrent.locks.ReentrantLock$FairSync"));
            getOwnerFieldForClass(Class.forName("java.util.concurrent.locks.ReentrantLock$NonfairSync"));

            getOwnerFieldForClass(Class.forName("java.util.concurrent.locks.ReentrantReadWriteLock$FairSync"));
            getOwnerFieldForClass(Class.forName("java.util.concurrent.locks.ReentrantReadWriteLock$NonfairSync"));

            // One shared info object is put straight into the cache for each class below, so no
            // reflective search runs for them.
            OwnerFieldInfo constantOwnerFieldInfo = new OwnerFieldInfo();

            // CountDownLatch
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.CountDownLatch$Sync"),
                                      constantOwnerFieldInfo);

            // FutureTask
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.FutureTask"), constantOwnerFieldInfo);

            // Semaphore
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.Semaphore$FairSync"),
                                      constantOwnerFieldInfo);
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.Semaphore$NonfairSync"),
                                      constantOwnerFieldInfo);

            // AbstractQueuedSynchronizer
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.locks.AbstractQueuedSynchronizer"),
                                      constantOwnerFieldInfo);
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.locks.AbstractQueuedSynchronizer$ConditionObject"),
                                      constantOwnerFieldInfo);

            // AbstractQueuedLongSynchronizer
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.locks.AbstractQueuedLongSynchronizer"),
                                      constantOwnerFieldInfo);
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.locks.AbstractQueuedLongSynchronizer" +
                                                    "$ConditionObject"
                                      ), constantOwnerFieldInfo);

            // SynchronousQueue
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.SynchronousQueue$TransferStack"),
                                      constantOwnerFieldInfo);
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.SynchronousQueue$TransferQueue"),
                                      constantOwnerFieldInfo);

            // Exchanger
            classToOwnerFieldInfo.put(Class.forName("java.util.concurrent.Exchanger$Node"), constantOwnerFieldInfo);

        }
        catch (ClassNotFoundException e)
        {
        }
    }

    private static Thread getOwner(Object lockState, Field ownerField)
    {
        if (ownerField != null)
        {
            try
            {
                // The cast relies on getField having kept only Thread-typed fields.
                return (Thread) ownerField.get(lockState);
            }
            catch (IllegalAccessException e)
            {
                return null;
            }
        }
        else
            return null;
    }

    private static Field getOwnerField(Object lockState)
    {
        if (lockState == null)
            return null;
        return getOwnerFieldForClass(lockState.getClass()).ownerField;
    }

    private static OwnerFieldInfo getOwnerFieldForClass(Class lockStateClass)
    {
        // Check-then-put is not atomic: two threads may both run the lookup for a new class, and
        // the later put replaces the earlier result.
        OwnerFieldInfo ownerFieldInfo = (OwnerFieldInfo) classToOwnerFieldInfo.get(
            lockStateClass);
        if (ownerFieldInfo != null)
            return ownerFieldInfo;
        // The reflective search runs inside doPrivileged through OwnerFieldLookup.
        ownerFieldInfo = (OwnerFieldInfo) AccessController.doPrivileged(new OwnerFieldLookup(lockStateClass));
        classToOwnerFieldInfo.put(lockStateClass, ownerFieldInfo);
        return ownerFieldInfo;
    }

    static OwnerFieldInfo findOwnerField(Class lockStateClass)
    {
        OwnerFieldInfo ownerFieldInfo = new OwnerFieldInfo();
        Class cls = lockStateClass;
        // walk up the class hierarchy looking for a Thread-typed owner field
        while (ownerFieldInfo.ownerField == null && cls != null)
        {
            try
            {
                // owner is tried before exclusiveOwnerThread on each class; a class declaring
                // neither passes the search to its superclass, and the loop ends with a null field
                // once Object's superclass, null, is reached.
                cls = getField(cls, ownerFieldInfo, "owner");
            }
            catch (NoSuchFieldException e)
            {
                try
                {
                    cls = getField(cls, ownerFieldInfo, "exclusiveOwnerThread");
                }
                catch (NoSuchFieldException e2)
                {
                    cls = cls.getSuperclass();
                }
            }
        }
        return ownerFieldInfo;
    }

    private static Class getField(Class cls, OwnerFieldInfo ownerFieldInfo, String fieldName)
        throws NoSuchFieldException
    {
        // The field is stored before its type is checked; a found field that is not a Thread, or
        // cannot be made accessible, is cleared and a null class is returned, which stops
        // findOwnerField at the first class declaring either name.
        ownerFieldInfo.ownerField = cls.getDeclaredField(fieldName);
        if (ownerFieldInfo.ownerField.getType() == Thread.class)
        {
            try
            {
                // InaccessibleObjectException is thrown when the declaring module does not open
                // the package to this code.
                ownerFieldInfo.ownerField.setAccessible(true);
            }
            catch (SecurityException | java.lang.reflect.InaccessibleObjectException e)
            {
                cls = null;
                ownerFieldInfo.ownerField = null;
            }
        }
        else
        {
            cls = null;
            ownerFieldInfo.ownerField = null;
        }
        return cls;
    }
}
