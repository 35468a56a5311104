/*
 * Stand-in for the RadaeePDF SDK (com.radaee.pdf.Document, a document of the native PDF renderer),
 * which cannot be had. Only the members the SDK calls are here. It reads the page tree of a real
 * PDF file (plain objects and compressed object streams) to get the page count and each page's
 * MediaBox; pages render as plain white areas (see Page).
 */
package com.radaee.pdf;

import com.radaee.util.PDFFileStream;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * An open PDF document. OpenStream returns 0 when the file was read, ERR_READ when the stream
 * could not be read, and ERR_DAMAGED when no page tree was found (not a PDF, damaged or
 * encrypted).
 */
public class Document {
    public static final int ERR_READ = -2;
    public static final int ERR_DAMAGED = -3;

    /** US Letter in points, for a page that has no MediaBox. */
    private static final float[] DEFAULT_BOX = {0, 0, 612, 792};

    private static final Pattern OBJ = Pattern.compile("(\\d+)\\s+(\\d+)\\s+obj\\b");
    private static final Pattern REF = Pattern.compile("(\\d+)\\s+\\d+\\s+R");
    private static final Pattern NUMBER = Pattern.compile("[-+]?(?:\\d+\\.?\\d*|\\.\\d+)");

    /** Page sizes in points: {width, height} per page, in page order. */
    private final List<float[]> pageSizes = new ArrayList<>();
    private final Map<Integer, String> objects = new HashMap<>();
    private String text;

    public Document() {
    }

    public int OpenStream(PDFFileStream stream, String password) {
        Close();
        byte[] data = stream == null ? null : stream.readAll();
        if (data == null) {
            return ERR_READ;
        }
        text = new String(data, StandardCharsets.ISO_8859_1);
        readObjects();
        readObjectStreams();
        readPageTree();
        objects.clear();
        text = null;
        return pageSizes.isEmpty() ? ERR_DAMAGED : 0;
    }

    public int GetPageCount() {
        return pageSizes.size();
    }

    /**
     * Returns the page, or null if there is no page at that index.
     */
    public Page GetPage(int pageno) {
        if (pageno < 0 || pageno >= pageSizes.size()) {
            return null;
        }
        float[] size = pageSizes.get(pageno);
        return new Page(size[0], size[1]);
    }

    /**
     * Page width in points, 0 if there is no such page.
     */
    public float GetPageWidth(int pageno) {
        return pageno < 0 || pageno >= pageSizes.size() ? 0 : pageSizes.get(pageno)[0];
    }

    /**
     * Page height in points, 0 if there is no such page.
     */
    public float GetPageHeight(int pageno) {
        return pageno < 0 || pageno >= pageSizes.size() ? 0 : pageSizes.get(pageno)[1];
    }

    public void Close() {
        pageSizes.clear();
        objects.clear();
        text = null;
    }

    /** Indexes the plain "n g obj ... endobj" objects; a later definition replaces an earlier one. */
    private void readObjects() {
        Matcher m = OBJ.matcher(text);
        int from = 0;
        while (from < text.length() && m.find(from)) {
            int end = text.indexOf("endobj", m.end());
            if (end < 0) {
                end = text.length();
            }
            objects.put(Integer.parseInt(m.group(1)), text.substring(m.end(), end));
            from = Math.max(end, m.end());
        }
    }

    /** Adds the objects packed in compressed object streams (/Type /ObjStm). */
    private void readObjectStreams() {
        for (String body : new ArrayList<>(objects.values())) {
            String dict = dictionaryPart(body);
            if (!dict.matches("(?s).*?/Type\\s*/ObjStm\\b.*")) {
                continue;
            }
            String content = streamContent(body, dict);
            Integer count = intEntry(dict, "N");
            Integer first = intEntry(dict, "First");
            if (content == null || count == null || first == null || first > content.length()) {
                continue;
            }
            Matcher num = Pattern.compile("\\d+").matcher(content.substring(0, first));
            List<int[]> entries = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                if (!num.find()) {
                    break;
                }
                int objNum = Integer.parseInt(num.group());
                if (!num.find()) {
                    break;
                }
                entries.add(new int[]{objNum, first + Integer.parseInt(num.group())});
            }
            for (int i = 0; i < entries.size(); i++) {
                int start = Math.min(entries.get(i)[1], content.length());
                int end = i + 1 < entries.size() ? entries.get(i + 1)[1] : content.length();
                end = Math.max(start, Math.min(end, content.length()));
                if (!objects.containsKey(entries.get(i)[0])) {
                    objects.put(entries.get(i)[0], content.substring(start, end));
                }
            }
        }
    }

    /** Walks the page tree from the catalog and records each page's size in order. */
    private void readPageTree() {
        Integer root = null;
        Matcher m = Pattern.compile("/Root\\s+(\\d+)\\s+\\d+\\s+R").matcher(text);
        while (m.find()) {
            root = Integer.parseInt(m.group(1));
        }
        if (root == null || !objects.containsKey(root)) {
            for (Map.Entry<Integer, String> e : objects.entrySet()) {
                if (dictionaryPart(e.getValue()).matches("(?s).*?/Type\\s*/Catalog\\b.*")) {
                    root = e.getKey();
                }
            }
        }
        if (root == null || !objects.containsKey(root)) {
            return;
        }
        Integer pages = refEntry(dictionaryPart(objects.get(root)), "Pages");
        if (pages != null) {
            walk(pages, null, new HashSet<Integer>());
        }
    }

    private void walk(int objNum, float[] inheritedBox, Set<Integer> seen) {
        String body = objects.get(objNum);
        if (body == null || !seen.add(objNum)) {
            return;
        }
        String dict = dictionaryPart(body);
        float[] box = mediaBox(dict);
        if (box == null) {
            box = inheritedBox;
        }
        Matcher kids = Pattern.compile("/Kids\\s*\\[([^\\]]*)\\]").matcher(dict);
        if (kids.find()) {
            Matcher ref = REF.matcher(kids.group(1));
            while (ref.find()) {
                walk(Integer.parseInt(ref.group(1)), box, seen);
            }
            return;
        }
        if (box == null) {
            box = DEFAULT_BOX;
        }
        pageSizes.add(new float[]{Math.abs(box[2] - box[0]), Math.abs(box[3] - box[1])});
    }

    /** The /MediaBox of a dictionary, given directly or as a reference; null if absent. */
    private float[] mediaBox(String dict) {
        Matcher m = Pattern.compile("/MediaBox\\s*(\\[[^\\]]*\\]|\\d+\\s+\\d+\\s+R)").matcher(dict);
        if (!m.find()) {
            return null;
        }
        String array = m.group(1);
        if (!array.startsWith("[")) {
            Matcher ref = REF.matcher(array);
            array = ref.find() ? objects.get(Integer.parseInt(ref.group(1))) : null;
            if (array == null) {
                return null;
            }
        }
        Matcher num = NUMBER.matcher(array);
        float[] box = new float[4];
        for (int i = 0; i < 4; i++) {
            if (!num.find()) {
                return null;
            }
            box[i] = Float.parseFloat(num.group());
        }
        return box;
    }

    /** The part of an object before its stream data. */
    private static String dictionaryPart(String body) {
        int stream = body.indexOf("stream");
        return stream < 0 ? body : body.substring(0, stream);
    }

    /** The decoded stream data of an object (only unfiltered or FlateDecode); null otherwise. */
    private String streamContent(String body, String dict) {
        int start = body.indexOf("stream");
        if (start < 0) {
            return null;
        }
        start += "stream".length();
        if (body.startsWith("\r\n", start)) {
            start += 2;
        } else if (body.startsWith("\n", start) || body.startsWith("\r", start)) {
            start += 1;
        }
        Integer length = intEntry(dict, "Length");
        int end = body.indexOf("endstream", start);
        if (length != null && start + length <= body.length()) {
            end = start + length;
        }
        if (end < 0) {
            return null;
        }
        byte[] raw = body.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
        if (!dict.contains("/Filter")) {
            return new String(raw, StandardCharsets.ISO_8859_1);
        }
        if (!dict.matches("(?s).*?/Filter\\s*\\[?\\s*/FlateDecode\\s*\\]?.*")) {
            return null;
        }
        Inflater inflater = new Inflater();
        inflater.setInput(raw);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buffer, 0, n);
            }
        } catch (DataFormatException e) {
            return null;
        } finally {
            inflater.end();
        }
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    /** A direct integer entry of a dictionary; null if absent or given as a reference. */
    private static Integer intEntry(String dict, String key) {
        Matcher m = Pattern.compile("/" + key + "\\s+(\\d+)(\\s+\\d+\\s+R)?").matcher(dict);
        if (!m.find() || m.group(2) != null) {
            return null;
        }
        return Integer.parseInt(m.group(1));
    }

    /** The object number an entry refers to; null if absent. */
    private static Integer refEntry(String dict, String key) {
        Matcher m = Pattern.compile("/" + key + "\\s+(\\d+)\\s+\\d+\\s+R").matcher(dict);
        return m.find() ? Integer.parseInt(m.group(1)) : null;
    }
}
