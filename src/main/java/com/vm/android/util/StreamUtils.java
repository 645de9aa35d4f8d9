/*
 * Reads the whole stream into memory in 4 KB chunks until read returns -1.
 */
package com.vm.android.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StreamUtils
{
    private StreamUtils()
    {
    }

    /**
     * Reads the stream to its end as UTF-8 text. The stream is left open.
     */
    public static String readString(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];

        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }

        // Decoding once at the end keeps a multi-byte character whole even when two reads split
        // it.
        return out.toString("UTF-8");
    }
}
