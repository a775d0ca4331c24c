/*
 * Passes every written byte on to the wrapped stream and feeds the same bytes into a running
 * checksum, which callers can read or restart between writes. CRC32 is used unless a checksum is
 * supplied.
 */
package com.zendeno.agent.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class ChecksumOutputStream extends FilterOutputStream {
    private Checksum checksum;

    public ChecksumOutputStream(OutputStream os) {
        super(os);
        this.checksum = new CRC32();
        checksum.reset();
    }

    public ChecksumOutputStream(OutputStream os, Checksum checksum) {
        super(os);
        this.checksum = checksum;
        checksum.reset();
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // The underlying write runs first, so bytes whose write throws are never counted in the
        // checksum.
        out.write(b, off, len);
        checksum.update(b, off, len);
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        checksum.update(b);
    }

    public void resetChecksum() {
        checksum.reset();
    }

    public long getChecksum() {
        return checksum.getValue();
    }
}
