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
import java.nio.file.*;
import java.util.*;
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

    /**
     * With zendeno.jmxServerPort and a password file the agent starts its own connector (and registry)
     * on that port, for clients that log in; without the file it starts none.
     */
    @Test
    void ownConnectorOnTheConfiguredPort(@TempDir File dir) throws Exception {
        File passwords = new File(dir, "jmx.password");
        Files.writeString(passwords.toPath(), "admin secret\n");
        assertTrue(startOwnConnector(connector -> {
            RemoteControllerMBean remote = JMX.newMBeanProxy(connector.getMBeanServerConnection(), new ObjectName(NAME), RemoteControllerMBean.class);
            File file = new File(dir, "own.snapshot");
            remote.addBookmark("over jmx");
            remote.saveSnapshot(file.getPath());
            assertTrue(file.length() > 0);
        }, "-Dzendeno.jmxPasswordFile=" + passwords).contains("JMX server started"));
        assertTrue(startOwnConnector(connector -> fail("connected without authentication"))
                .contains("JMX server not started"));
    }

    interface Client {
        void use(JMXConnector connector) throws Exception;
    }

    /** Starts a JVM under the agent with its own connector, hands the client a logged-in connection if one can be made; gives the agent's JMX line. */
    static String startOwnConnector(Client client, String... settings) throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "@" + System.getProperty("zendeno.args"), "-Dzendeno.jmxServerPort=" + port, "-Djava.rmi.server.hostname=127.0.0.1"));
        command.addAll(List.of(settings));
        command.addAll(List.of("-cp", System.getProperty("zendeno.testClasses"), RemoteControllerTest.class.getName()));
        Process java = new ProcessBuilder(command).redirectErrorStream(true).start();
        try {
            BufferedReader out = new BufferedReader(new InputStreamReader(java.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = out.readLine()) != null && !line.matches(".*JMX server (not )?started.*")) {
            }
            JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi");
            JMXConnector connector;
            try {
                connector = JMXConnectorFactory.connect(url, Map.of(JMXConnector.CREDENTIALS, new String[]{"admin", "secret"}));
            }
            catch (IOException ex) {
                return line;
            }
            try (connector) {
                client.use(connector);
            }
            return line;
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
