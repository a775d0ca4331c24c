package com.zendeno.agent;

import com.zendeno.agent.triggers.actions.HprofHeapdumpAction;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.logging.LogHolder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.*;
import java.nio.charset.*;
import java.nio.file.*;
import java.util.zip.*;

import static org.junit.jupiter.api.Assertions.*;

/** HPROF heap dumps through Agent.triggerHprofDump and the trigger action. */
class HprofDumpTest {

    static void assertHprof(File file, boolean gzip) throws Exception {
        try (InputStream in = gzip ? new GZIPInputStream(Files.newInputStream(file.toPath())) : Files.newInputStream(file.toPath())) {
            assertEquals("JAVA PROFILE", new String(in.readNBytes(12), StandardCharsets.US_ASCII), file.getPath());
        }
        finally {
            file.delete();
        }
    }

    /** The given file; a path that cannot be written goes to a temp file; gzip compresses the dump. */
    @Test
    void dumpToFileTempFileOrGzip(@TempDir File dir) throws Exception {
        File file = new File(dir, "heap.hprof");
        assertEquals(file.getAbsolutePath(), Agent.triggerHprofDump(file.getPath(), true, true, false));
        assertHprof(file, false);

        String fallback = Agent.triggerHprofDump(new File(dir, "missing/heap.hprof").getPath(), true, true, false);
        assertFalse(fallback.startsWith(dir.getPath()), fallback);
        assertHprof(new File(fallback), false);

        assertHprof(new File(Agent.triggerHprofDump(LogHolder.LOG, null, true, true)), true);
    }

    /** The trigger action: "number" picks the first free numbered name. */
    @Test
    void actionNumbersItsFiles(@TempDir File dir) throws Exception {
        XMLElement element = new XMLElement();
        element.parseFromReader(new StringReader("<action file=\"" + new File(dir, "dump.hprof").getPath() + "\" number=\"true\"/>"));
        HprofHeapdumpAction action = new HprofHeapdumpAction(element);
        action.execute();
        action.execute();
        assertHprof(new File(dir, "dump_1.hprof"), false);
        assertHprof(new File(dir, "dump_2.hprof"), false);
    }
}
