/*
 * Writes to a file like FileOutputStream and keeps a running total of the bytes handed to each of
 * the three write overloads in bytesWritten.
 */
package com.dorroto.phototrap;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

class CountingFileOutputStream extends FileOutputStream {
    /**
     * The count grows before each super call, so it includes bytes from a write that then throws.
     */
    int bytesWritten = 0;

    public CountingFileOutputStream(final String path) throws FileNotFoundException {
        super(path);
    }

    @Override
    public void write(final int oneByte) throws IOException {
        bytesWritten++;
        super.write(oneByte);
    }

    @Override
    public void write(final byte[] buffer) throws IOException {
        bytesWritten += buffer.length;
        super.write(buffer);
    }

    @Override
    public void write(final byte[] buffer, final int offset, final int count)
            throws IOException {
        bytesWritten += count;
        super.write(buffer, offset, count);
    }
}
