/*
 * Compresses a byte array into GZIP format in memory, returning an empty array for null or empty
 * input instead of an empty GZIP stream.
 */
package com.telrolin.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public final class GzipBodyEncoder {

    public byte[] encode(byte[] bytes) throws IOException {
        if (bytes == null || bytes.length == 0) {
            return new byte[0];
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        GZIPOutputStream gzipOutputStream = new GZIPOutputStream(output);
        gzipOutputStream.write(bytes);
        // Closing finishes the stream and writes the GZIP trailer, so the buffer is complete only
        // after this call.
        gzipOutputStream.close();
        return output.toByteArray();
    }
}
