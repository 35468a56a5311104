/*
 * Stand-in for the RadaeePDF SDK (com.radaee.util.PDFFileStream, a file-backed stream of the
 * native PDF renderer), which cannot be had. Only the members the SDK calls are here.
 */
package com.radaee.util;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A PDF file opened for reading; Document.OpenStream reads the document from it.
 */
public class PDFFileStream {
    private RandomAccessFile file;

    /**
     * Opens the file at path for reading; false if it does not exist or cannot be read.
     */
    public boolean open(String path) {
        close();
        try {
            file = new RandomAccessFile(path, "r");
            return true;
        } catch (IOException | RuntimeException e) {
            file = null;
            return false;
        }
    }

    /**
     * Reads the whole file; null if the stream is not open or reading fails.
     */
    public byte[] readAll() {
        if (file == null) {
            return null;
        }
        try {
            long length = file.length();
            if (length > Integer.MAX_VALUE) {
                return null;
            }
            byte[] data = new byte[(int) length];
            file.seek(0);
            file.readFully(data);
            return data;
        } catch (IOException e) {
            return null;
        }
    }

    public void close() {
        if (file != null) {
            try {
                file.close();
            } catch (IOException ignored) {
                // nothing left to release
            }
            file = null;
        }
    }
}
