/*
 * Stand-in for the core library com.belrazo.isdk (the maker's native libmxisdkcore and its cloud
 * server, which cannot be had): the server's reading of uploaded files, which gives an image page
 * its size and a PDF file its pages.
 */
package com.belrazo.isdk.impl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Reads the size of an image and the page count and page size of a PDF from the file itself.
 */
final class FileProbe {
    private static final Pattern PAGES_COUNT = Pattern.compile("/Type\\s*/Pages\\b[^>]*?/Count\\s+(\\d+)|/Count\\s+(\\d+)[^>]*?/Type\\s*/Pages\\b");
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");
    private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");

    private FileProbe() {
    }

    /** Width and height of an image file, or null when it is not a readable image. */
    static int[] imageSize(File file) {
        try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
            if (in == null) {
                return null;
            }
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) {
                return null;
            }
            ImageReader reader = readers.next();
            try {
                reader.setInput(in);
                return new int[]{reader.getWidth(0), reader.getHeight(0)};
            } finally {
                reader.dispose();
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * The pages of a PDF file, each as {width, height} in points, or null when the file is not a
     * PDF. Page count comes from the page tree (/Count) or the page objects; every page gets the
     * first /MediaBox found (612x792 when none), also inside compressed object streams.
     */
    static List<int[]> pdfPages(File file) {
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            return null;
        }
        String raw = new String(bytes, StandardCharsets.ISO_8859_1);
        if (!raw.startsWith("%PDF")) {
            return null;
        }
        StringBuilder text = new StringBuilder(raw);
        int from = 0;
        while (true) {
            int s = raw.indexOf("stream", from);
            if (s < 0) {
                break;
            }
            int start = s + 6;
            if (start < raw.length() && raw.charAt(start) == '\r') {
                start++;
            }
            if (start < raw.length() && raw.charAt(start) == '\n') {
                start++;
            }
            int end = raw.indexOf("endstream", start);
            if (end < 0) {
                break;
            }
            String inflated = inflate(bytes, start, end - start);
            if (inflated != null) {
                text.append('\n').append(inflated);
            }
            from = end + 9;
        }
        int count = 0;
        Matcher m = PAGES_COUNT.matcher(text);
        while (m.find()) {
            String n = (m.group(1) != null) ? m.group(1) : m.group(2);
            count = Math.max(count, Integer.parseInt(n));
        }
        if (count == 0) {
            Matcher p = PAGE.matcher(text);
            while (p.find()) {
                count++;
            }
        }
        int width = 612;
        int height = 792;
        Matcher box = MEDIA_BOX.matcher(text);
        if (box.find()) {
            width = Math.round(Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1)));
            height = Math.round(Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2)));
        }
        List<int[]> pages = new ArrayList<>();
        for (int i = 0; i < Math.max(count, 1); i++) {
            pages.add(new int[]{width, height});
        }
        return pages;
    }

    private static String inflate(byte[] bytes, int offset, int length) {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(bytes, offset, length);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buf, 0, n);
            }
            return out.size() > 0 ? new String(out.toByteArray(), StandardCharsets.ISO_8859_1) : null;
        } catch (DataFormatException e) {
            return null;
        } finally {
            inflater.end();
        }
    }
}
