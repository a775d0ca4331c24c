package com.zendeno.api.agent.probe;

import com.zendeno.agent.Agent;
import com.zendeno.agent.ProbeCallee;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeTestSupport;
import com.zendeno.agent.probe.collect.ProbeInterceptorContext;
import com.zendeno.api.agent.Controller;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A custom probe named by zendeno.probeProvider at agent start, driven through the program's own
 * dispatch path (ProbeCallee -> InterceptionListener -> InterceptorProbe) in a child JVM.
 */
class CustomProbeTest {

    public static class Provider implements ProbeProvider {
        public Probe[] getProbes() {
            return new Probe[]{new LengthProbe()};
        }
    }

    public static class LengthProbe implements InterceptorProbe {
        private final ProbeMetaData metaData = ProbeMetaData.create("Length").payload(true).events(true).recordOnStartup(true);

        public ProbeMetaData getMetaData() {
            return metaData;
        }

        public InterceptionMethod[] getInterceptionMethods() {
            return new InterceptionMethod[]{new InterceptionMethod("java.lang.String", "length", "()I")};
        }

        public void interceptionEnter(InterceptorContext context, Object thiz, Class k, String cn, String methodName, String s, Object[] a) {
            context.push(context.createPayloadInfo(methodName + " of " + thiz));
        }

        public void interceptionExit(InterceptorContext context, Class k, String cn, String m, String s, Object r) {
            context.addPayloadInfo(context.pop().calculateTime(context));
        }

        public void interceptionExceptionExit(InterceptorContext context, Class k, String cn, String m, String s, Throwable t) {
            context.pop().discardTime();
        }
    }

    @Test
    void customProbeRecordsThroughDispatch(@TempDir Path dir) throws Exception {
        String out = ProbeTestSupport.runUnderAgent(dir, "id=1", "-Dzendeno.probeProvider=" + Provider.class.getName(),
                CustomProbeTest.class.getName());
        assertTrue(out.contains("Registering probe " + LengthProbe.class.getName()), out);
        assertTrue(out.contains("PAYLOADS [length of abc]"), out);
        assertTrue(out.contains("AFTER EXCEPTION [length of abc]"), out);
        assertFalse(out.contains("Exception") || out.contains("Error"), out);
    }

    /** A provider's probe without meta data is refused at its registration; snapshots stay whole. */
    @Test
    void probeWithoutMetaDataIsRefused(@TempDir Path dir) throws Exception {
        Path snapshot = dir.resolve("s.snapshot");
        String out = ProbeTestSupport.runUnderAgent(dir, "id=1", "-Dzendeno.probeProvider=" + NoMetaData.class.getName(),
                NoMetaData.class.getName(), snapshot.toString());
        assertTrue(out.contains("could not register custom interceptors"), out);
        assertTrue(ProbeTestSupport.readSnapshot(snapshot.toFile()).containsKey("builtin.JdbcProbe"), out);
    }

    public static class NoMetaData implements ProbeProvider {
        public Probe[] getProbes() {
            return new Probe[]{new LengthProbe() {
                public ProbeMetaData getMetaData() {
                    return null;
                }
            }};
        }

        public static void main(String[] args) {
            Controller.saveSnapshot(new File(args[0]));
        }
    }

    /** The child: calls the callee as the instrumented String.length() would. */
    public static void main(String[] args) {
        String name = LengthProbe.class.getName();
        Agent.setProbeRecording(name, true, true, false);
        ProbeInterceptorContext context = ProbeHandler.getJavaCollector().getProbeContext(name);
        int id = context.getOrder();
        String s = "abc";
        ProbeCallee.__ejt_i_enter(id, String.class, "java/lang/String", "length", "()I", s, new Object[0]);
        ProbeCallee.__ejt_i_exit(s.length(), id, String.class, "java/lang/String", "length", "()I");
        System.out.println("PAYLOADS " + ProbeTestSupport.payloads(context.getCollector()));
        // an exception exit discards the pending payload: nothing new is recorded
        ProbeCallee.__ejt_i_enter(id, String.class, "java/lang/String", "length", "()I", "xyz", new Object[0]);
        ProbeCallee.__ejt_i_exception(new IllegalStateException(), id, String.class, "java/lang/String", "length", "()I");
        System.out.println("AFTER EXCEPTION " + ProbeTestSupport.payloads(context.getCollector()));
    }
}
