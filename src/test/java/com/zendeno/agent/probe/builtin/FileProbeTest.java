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

    static ControlObject.Sums sums(ControlObject controlObject, int group) throws Exception {
        return ((ControlObject.Sums[]) get(controlObject, "sums"))[group];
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
        ControlObject read = controlObject(collector, fis);
        assertEquals(1, get(read, "code"), "FileInputStream open type");
        assertEquals(5, sums(read, 0).getValue(), "read group");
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
        assertEquals(3, sums(ra, 1).getValue(), "channel write is in the write group");
        assertEquals(0, sums(ra, 0).getCount(), "a failed read records nothing");
        raf.close();
        PM10Callee.__ejt_i_exit_close(RandomAccessFile.class, raf);
        assertTrue(ra.isClosed());

        assertTrue(ProbeTestSupport.payloads(collector).contains(tmp.getName()), ProbeTestSupport.payloads(collector).toString());
        assertNotEquals(11, state(written), "a closed file does not stay in its last (write) state");
    }

    /** The profiler's own threads and a stopped probe record nothing. */
    @Test
    void notRecorded() throws Throwable {
        PayloadCollector collector = ProbeTestSupport.record("builtin.FileProbe");
        File tmp = File.createTempFile("fileprobe", ".txt");
        tmp.deleteOnExit();
        FileInputStream[] streams = new FileInputStream[2];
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

        com.zendeno.agent.Agent.setProbeRecording("builtin.FileProbe", false, true, false);
        streams[1] = new FileInputStream(tmp);
        PM10Callee.__ejt_i_exit_openFis(FileInputStream.class, streams[1], tmp.getPath());
        assertNull(controlObject(collector, streams[1]), "recording stopped");
        for (FileInputStream s : streams) {
            s.close();
        }
        tmp.delete();
    }
}
