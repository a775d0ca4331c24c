package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.callee.PM10Callee;
import com.zendeno.agent.probe.ProbeTestSupport;
import com.zendeno.agent.probe.collect.PayloadCollector;
import com.zendeno.agent.probe.structures.ControlObject;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** PM10: FileInputStream, FileOutputStream, RandomAccessFile and its FileChannel on a temp file. */
class FileProbeTest {

    /** The control object the collector keeps for an object (null when none). */
    static ControlObject controlObject(PayloadCollector collector, Object object) throws Exception {
        return (ControlObject) ((Map) field(PayloadCollector.class, "objectEntries").get(collector)).get(object);
    }

    static int state(ControlObject controlObject) throws Exception {
        return field(ControlObject.class, "state").getInt(controlObject);
    }

    static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    static Field field(Class type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @Test
    void fileStreamsAndChannel() throws Throwable {
        PayloadCollector collector = ProbeTestSupport.record("builtin.FileProbe");
        File tmp = File.createTempFile("fileprobe", ".txt");
        tmp.deleteOnExit();
        try {
            FileOutputStream fos = new FileOutputStream(tmp);
            PM10Callee.__ejt_i_exit_openFos(FileOutputStream.class, fos, tmp.getPath());
            PM10Callee.__ejt_i_enter_writeBytesIo(FileOutputStream.class, fos);
            fos.write("hello".getBytes());
            PM10Callee.__ejt_i_exit_writeBytesIo(FileOutputStream.class, fos, 5);
            ControlObject written = controlObject(collector, fos);
            assertEquals(tmp.getName(), String.valueOf(written.getDescriptor()));
            assertEquals(2, get(written, "code"), "FileOutputStream open type");
            assertEquals(tmp.getParent(), ((Object[]) get(written, "additionalData"))[0]);
            fos.close();
            PM10Callee.__ejt_i_exit_close(FileOutputStream.class, fos);
            assertTrue(written.isClosed());

            FileInputStream fis = new FileInputStream(tmp);
            PM10Callee.__ejt_i_exit_openFis(FileInputStream.class, fis, tmp.getPath());
            PM10Callee.__ejt_i_enter_readBytesIo(FileInputStream.class, fis);
            int n = fis.read(new byte[16]);
            PM10Callee.__ejt_i_exit_readBytesIo(n, FileInputStream.class, fis);
            PM10Callee.__ejt_i_enter_readIo(FileInputStream.class, fis);
            PM10Callee.__ejt_i_exit_readIo(fis.read(), FileInputStream.class, fis);
            ControlObject read = controlObject(collector, fis);
            assertEquals(1, get(read, "code"), "FileInputStream open type");
            ControlObject.Sums[] sums = (ControlObject.Sums[]) get(read, "sums");
            assertEquals(5, sums[0].getValue(), "read sum: 5 bytes, end of file counts 0");
            assertEquals(0, sums[1].getValue());
            fis.close();

            RandomAccessFile raf = new RandomAccessFile(tmp, "rw");
            PM10Callee.__ejt_i_exit_openRa(RandomAccessFile.class, raf, tmp.getPath());
            FileChannel channel = raf.getChannel();
            PM10Callee.__ejt_i_exit_getChannel(channel, RandomAccessFile.class, raf);
            PM10Callee.__ejt_i_enter_writeChInt(channel.getClass(), channel);
            PM10Callee.__ejt_i_exit_writeChInt(channel.write(ByteBuffer.wrap("abc".getBytes())), channel.getClass(), channel);
            PM10Callee.__ejt_i_enter_readChLong(channel.getClass(), channel);
            PM10Callee.__ejt_i_exception_readChLong(new java.io.IOException(), channel.getClass(), channel);
            ControlObject ra = controlObject(collector, raf);
            assertSame(ra, controlObject(collector, channel), "the channel is charged to its file");
            assertEquals(0, get(ra, "code"), "RandomAccessFile open type");
            sums = (ControlObject.Sums[]) get(ra, "sums");
            assertEquals(3, sums[1].getValue(), "channel write is in the write group");
            assertEquals(0, sums[0].getCount(), "a failed read records nothing");
            raf.close();
            PM10Callee.__ejt_i_exit_close(RandomAccessFile.class, raf);
            assertTrue(ra.isClosed());

            assertTrue(ProbeTestSupport.payloads(collector).contains(tmp.getName()), ProbeTestSupport.payloads(collector).toString());
            assertNotEquals(11, state(written), "a closed file does not stay in its last (write) state");
        } finally {
            tmp.delete();
        }
    }

    /** The profiler's own threads and a stopped probe record nothing; a close of an unknown file adds no control object. */
    @Test
    void notRecorded() throws Throwable {
        PayloadCollector collector = ProbeTestSupport.record("builtin.FileProbe");
        File tmp = File.createTempFile("fileprobe", ".txt");
        tmp.deleteOnExit();
        FileInputStream[] streams = new FileInputStream[3];
        Thread internal = new Thread(() -> {
            try {
                streams[0] = new FileInputStream(tmp);
                PM10Callee.__ejt_i_exit_openFis(FileInputStream.class, streams[0], tmp.getPath());
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
        }, "_zendeno_worker");
        internal.start();
        internal.join();
        assertNull(controlObject(collector, streams[0]), "profiler thread");

        streams[1] = new FileInputStream(tmp);
        PM10Callee.__ejt_i_exit_close(FileInputStream.class, streams[1]);
        assertNull(controlObject(collector, streams[1]), "closed without open");

        com.zendeno.agent.Agent.setProbeRecording("builtin.FileProbe", false, true, false);
        streams[2] = new FileInputStream(tmp);
        PM10Callee.__ejt_i_exit_openFis(FileInputStream.class, streams[2], tmp.getPath());
        assertNull(controlObject(collector, streams[2]), "recording stopped");
        for (FileInputStream s : streams) {
            s.close();
        }
        tmp.delete();
    }
}
