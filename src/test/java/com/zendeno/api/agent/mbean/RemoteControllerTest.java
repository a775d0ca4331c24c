package com.zendeno.api.agent.mbean;

import com.zendeno.agent.Agent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.management.*;
import javax.management.remote.*;
import java.io.*;
import java.lang.management.*;
import java.net.*;
import java.nio.charset.*;
import java.util.concurrent.*;

import static org.junit.jupiter.api.Assertions.*;

/** The RemoteController MBean, called through a JMX connector as a remote client would. */
class RemoteControllerTest {

    static final String NAME = "com.zendeno.api.agent.mbean:type=RemoteController";

    @Test
    void operationsOverThePlatformServer(@TempDir File dir) throws Exception {
        JMXConnectorServer server = JMXConnectorServerFactory.newJMXConnectorServer(
                new JMXServiceURL("rmi", "127.0.0.1", 0), null, ManagementFactory.getPlatformMBeanServer());
        server.start();
        try (JMXConnector connector = JMXConnectorFactory.connect(server.getAddress())) {
            RemoteControllerMBean remote = JMX.newMBeanProxy(connector.getMBeanServerConnection(), new ObjectName(NAME), RemoteControllerMBean.class);
            remote.startCPURecording(false);
            assertTrue(Agent.isCpuRecording());
            remote.stopCPURecording();
            assertFalse(Agent.isCpuRecording());
            File file = new File(dir, "remote.snapshot");
            remote.saveSnapshot(file.getPath());
            assertTrue(file.length() > 0);
        }
        finally {
            server.stop();
        }
    }

    /** With zendeno.jmxServerPort the agent starts its own connector (and registry) on that port. */
    @Test
    void ownConnectorOnTheConfiguredPort(@TempDir File dir) throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        Process java = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "@" + System.getProperty("zendeno.args"), "-Dzendeno.jmxServerPort=" + port, "-Djava.rmi.server.hostname=127.0.0.1",
                "-cp", System.getProperty("zendeno.testClasses"), RemoteControllerTest.class.getName())
                .redirectErrorStream(true).start();
        try {
            BufferedReader out = new BufferedReader(new InputStreamReader(java.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder seen = new StringBuilder();
            for (String line; (line = out.readLine()) != null && !line.contains("JMX server started"); ) {
                seen.append(line).append('\n');
            }
            JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi");
            try (JMXConnector connector = JMXConnectorFactory.connect(url)) {
                RemoteControllerMBean remote = JMX.newMBeanProxy(connector.getMBeanServerConnection(), new ObjectName(NAME), RemoteControllerMBean.class);
                File file = new File(dir, "own.snapshot");
                remote.addBookmark("over jmx");
                remote.saveSnapshot(file.getPath());
                assertTrue(file.length() > 0, seen.toString());
            }
        }
        finally {
            java.destroy();
            java.waitFor(20, TimeUnit.SECONDS);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        Thread.sleep(60000);
    }
}
