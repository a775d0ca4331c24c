package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.callee.PM10Callee;
import com.zendeno.agent.callee.PM12Callee;
import com.zendeno.agent.probe.ProbeTestSupport;
import com.zendeno.agent.probe.collect.PayloadCollector;
import com.zendeno.agent.probe.structures.ControlObject;
import org.junit.jupiter.api.Test;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import static com.zendeno.agent.probe.builtin.FileProbeTest.controlObject;
import static com.zendeno.agent.probe.builtin.FileProbeTest.field;
import static com.zendeno.agent.probe.builtin.FileProbeTest.get;
import static com.zendeno.agent.probe.builtin.FileProbeTest.sums;
import static org.junit.jupiter.api.Assertions.*;

/** PM12: a real child process (sh -c cat), written to and read from through its pipes, its exit. */
class ProcessProbeTest {

    @Test
    void catProcess() throws Throwable {
        PayloadCollector collector = ProbeTestSupport.record("builtin.ProcessProbe");
        PayloadCollector files = ProbeTestSupport.record("builtin.FileProbe");
        // a live child: the JDK swaps the pipe of an ended process for a byte array
        String[] cmd = {"sh", "-c", "cat -u"};
        ProcessBuilder builder = new ProcessBuilder(cmd);
        Process process = builder.start();
        PM12Callee.__ejt_i_exit_start(process, process.getClass(), null, cmd, builder.environment(), null);
        OutputStream out = process.getOutputStream();
        PM12Callee.__ejt_i_exit_processGetOut(out, process.getClass(), process);
        InputStream in = process.getInputStream();
        PM12Callee.__ejt_i_exit_processGetIn(in, process.getClass(), process);
        PM10Callee.__ejt_i_exit_processGetIn(in, process.getClass(), process);
        // the hooked reads and writes see the pipes' file streams beneath the buffered process streams
        FileOutputStream stdin = (FileOutputStream) field(FilterOutputStream.class, "out").get(out);
        PM12Callee.__ejt_i_enter_writeBytesIo(FileOutputStream.class, stdin);
        stdin.write("hello world\n".getBytes());
        PM12Callee.__ejt_i_exit_writeBytesIo(FileOutputStream.class, stdin, 12);
        FileInputStream pipe = (FileInputStream) field(FilterInputStream.class, "in").get(in);
        PM12Callee.__ejt_i_enter_readBytesIo(FileInputStream.class, pipe);
        PM10Callee.__ejt_i_enter_readBytesIo(FileInputStream.class, pipe);
        int n = pipe.read(new byte[64]);
        PM10Callee.__ejt_i_exit_readBytesIo(n, FileInputStream.class, pipe);
        PM12Callee.__ejt_i_exit_readBytesIo(n, FileInputStream.class, pipe);
        assertEquals(12, n);
        out.close();
        PM12Callee.__ejt_i_exit_wait(process.waitFor(), process.getClass(), process);

        ControlObject controlObject = controlObject(collector, process);
        assertSame(controlObject, controlObject(collector, pipe), "the pipe is charged to its process");
        assertEquals("sh", String.valueOf(controlObject.getDescriptor()));
        Object[] data = (Object[]) get(controlObject, "additionalData");
        assertEquals("-c \"cat -u\"", data[0], "parameters, quoted where they hold a blank");
        assertEquals("0", data[3], "exit code");
        assertTrue(String.valueOf(data[2]).contains("PATH="), "environment");
        assertTrue(controlObject.isClosed());
        assertEquals(12, sums(controlObject, 0).getValue(), "read group");
        assertEquals(12, sums(controlObject, 1).getValue(), "write group");
        assertTrue(ProbeTestSupport.payloads(collector).contains("sh"));
        Object fileEntry = controlObject(files, pipe);
        assertTrue(fileEntry == null || ((ControlObject) fileEntry).getId() == Integer.MAX_VALUE,
                "a process pipe is no file for the file probe: " + fileEntry);

        // reads after the exit event add no event to the ended process
        PM12Callee.__ejt_i_enter_readIo(FileInputStream.class, pipe);
        PM12Callee.__ejt_i_exit_readIo(65, FileInputStream.class, pipe);
        assertEquals(12, sums(controlObject, 0).getValue());
    }
}
