/*
 * Decompresses raw DEFLATE data, with no zlib header or trailer, into a new byte array. inflate
 * hands the input to inflateInto, which runs a fresh Inflater over it in 16K chunks and appends
 * each chunk to a growing byte stream; inflate then copies that stream out. getInstance creates
 * one shared object lazily. The stored server window bit value is set and read back but plays no
 * part in inflation.
 */
package com.belrazo.websocket.compression;

import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class MXWebSocketFragmentInflater {

    private final static Logger logger = LoggerFactory.getLogger(MXWebSocketFragmentInflater.class);
    private int serverMaxWindowBit;

    private MXWebSocketFragmentInflater() {

    }

    private static MXWebSocketFragmentInflater instance = null;
    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static MXWebSocketFragmentInflater getInstance() {
        if (instance == null) {
            instance = new MXWebSocketFragmentInflater();
        }
        return instance;
    }

    public int getServerMaxWindowBit() {
        return serverMaxWindowBit;
    }

    public void setServerMaxWindowBit(int serverMaxWindowBit) {
        this.serverMaxWindowBit = serverMaxWindowBit;
    }

    /**
     * Null input yields null. On a format error the error is logged and whatever was inflated
     * before it is returned, which may be an empty array.
     */
    public byte[] inflate(byte[] srcBytes) {
        if (srcBytes == null) {
            return null;
        }

        // Since we don't know the uncompressed data size,
        // The output stream's initial capacity is set as the same as input data size.
        ByteArrayOutputStream output = new ByteArrayOutputStream(srcBytes.length);

        // Decompress data
        inflateInto(srcBytes, output);

        // Convert data to byte array and release the output stream.
        byte[] outputBytes = output.toByteArray();
        logger.debug("inflate data completed, output data size is {}", outputBytes.length);

        try {
            output.close();
        } catch (IOException e) {
            logger.error("Error when close the output stream.", e);
        }

        return outputBytes;
    }

    private void inflateInto(byte[] bytes, ByteArrayOutputStream outputStream) {
        logger.debug("append data to inflate, size={}", bytes.length);

        // Create inflater with no wrapper
        Inflater inflater = new Inflater(true);
        inflater.setInput(bytes);
        // Each pass writes at most 16384 bytes. For example, 40000 inflated bytes take passes of
        // 16384, 16384 and 7232.
        byte[] buffer = new byte[0x4000]; // 16K
        int count;
        try {
            do {
                // A pass that yields nothing ends the loop, as does reaching the stream end. Input
                // that runs out before its end therefore returns what was inflated so far.
                count = inflater.inflate(buffer);
                if (count > 0) {
                    outputStream.write(buffer, 0, count);
                }
            } while (!inflater.finished() && count != 0);
        } catch (DataFormatException e) {
            logger.error("Error when decompress data.", e);
        }

        // Frees the Inflater's native memory. This line runs even after a format error, because
        // that error is caught above.
        inflater.end();
    }
}
