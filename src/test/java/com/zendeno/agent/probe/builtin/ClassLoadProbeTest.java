package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.Agent;
import com.zendeno.agent.probe.Descriptor;
import com.zendeno.agent.probe.ProbeTestSupport;
import com.zendeno.agent.probe.collect.PayloadCollector;
import com.zendeno.agent.probe.collect.SnapshotReader;
import com.zendeno.agent.probe.structures.ControlObject;
import com.zendeno.api.agent.Controller;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** A class loaded by a new loader as the native side reports it; the loader's control object closes ("Collected") when it is collected. */
class ClassLoadProbeTest {

    @Test
    void classLoadAndCollectedLoader() throws Throwable {
        PayloadCollector collector = ProbeTestSupport.record("builtin.ClassLoaderProbe");
        ControlObject loaderObject = loadInNewLoader(collector);
        assertFalse(loaderObject.isClosed());
        for (int i = 0; i < 50 && !loaderObject.isClosed(); i++) {
            System.gc();
            Thread.sleep(20);
            ClassLoadProbe.getInstance().expungeStaleEntries();
        }
        assertTrue(loaderObject.isClosed(), "Collected");

        // the snapshot holds the collected loader with its one class load
        File file = File.createTempFile("classloads", ".snapshot");
        file.deleteOnExit();
        Controller.saveSnapshot(file);
        SnapshotReader reader = ProbeTestSupport.readSnapshot(file).get("builtin.ClassLoaderProbe");
        List<String> collected = new ArrayList<>();
        for (Object closed : (Collection) FileProbeTest.field(PayloadCollector.class, "pendingEvents").get(reader)) {
            Descriptor descriptor = (Descriptor) ((ControlObject) closed).getDescriptor();
            collected.add(descriptor.getDescription() + " " + FileProbeTest.sums((ControlObject) closed, 0).getCount());
        }
        assertTrue(collected.contains(URLClassLoader.class.getName() + " 1"), collected.toString());
    }

    private static ControlObject loadInNewLoader(PayloadCollector collector) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{new File(System.getProperty("zendeno.testClasses")).toURI().toURL()}, null);
        Class loaded = loader.loadClass(ClassLoadProbeTest.class.getName());
        assertNotSame(ClassLoadProbeTest.class, loaded);
        Method register = Agent.class.getDeclaredMethod("registerClassLoad", Class.class, ClassLoader.class);
        register.setAccessible(true);
        register.invoke(null, loaded, loader);
        ControlObject loaderObject = FileProbeTest.controlObject(collector, loader);
        assertNotNull(loaderObject);
        assertEquals(URLClassLoader.class.getName(), String.valueOf(loaderObject.getDescriptor()));
        return loaderObject;
    }
}
