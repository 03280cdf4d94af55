/*
 * Turns URL-safe Base64 text holding a Brotli stream into a UTF-8 string, or passes the text
 * through unchanged when the flag says it is not compressed. The public method decodes the Base64,
 * and the private overload streams the bytes through BrotliInputStream into memory.
 */
package com.norvomex.base.util;

import android.util.Base64;

import com.norvomex.base.ILog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.brotli.dec.BrotliInputStream;

public class BrotliDecompressor {

    private BrotliDecompressor() {}

    /**
     * Any failure, such as bad Base64 or a corrupt stream, is logged and yields null rather than
     * an exception.
     */
    public static String decompress(boolean isBrotli, String src) {
        if (!isBrotli) return src;
        String result = null;
        try {
            byte[] compressedBytes = Base64.decode(src, Base64.URL_SAFE);
            ByteArrayInputStream bais = new ByteArrayInputStream(compressedBytes);
            byte[] decompressedBytes = decompress(bais);
            result = new String(decompressedBytes, "UTF-8");
        } catch (Exception err) {
            ILog.e("BrotliDecompressor", "decompress err:" + err.getMessage());
        }
        return result;
    }

    private static byte[] decompress(InputStream in) throws Exception {
        BrotliInputStream brotliInputStream = new BrotliInputStream(in);
        ByteArrayOutputStream out = new ByteArrayOutputStream();


        byte[] buffer = new byte[8 * 1024];
        int bytesRead;


        // Copies in 8 KiB chunks until read returns -1 at the end of the stream.
        while ((bytesRead = brotliInputStream.read(buffer)) != -1) {
            out.write(buffer, 0, bytesRead);
        }


        brotliInputStream.close();


        return out.toByteArray();
    }
}
