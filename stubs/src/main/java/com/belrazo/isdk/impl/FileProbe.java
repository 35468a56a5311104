/*
 * Stand-in for the core library com.belrazo.isdk (the maker's native libmxisdkcore and its cloud
 * server, which cannot be had): the server's reading of uploaded files, which gives an image page
 * its size and splits a PDF file into its pages (handing on to org.apache.pdfbox).
 */
package com.belrazo.isdk.impl;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.multipdf.Splitter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Reads the size of an image, and the pages of a PDF with their sizes, from the file itself.
 */
final class FileProbe {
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

    /** Whether a file is a readable PDF. */
    static boolean isPdf(File file) {
        try (PDDocument doc = Loader.loadPDF(file)) {
            return doc != null;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Splits a PDF file into one-page PDF files in a new temporary folder, as the server converts
     * a PDF for the page viewers, each with its page's {width, height} in points from its
     * MediaBox; null when the file is not a readable PDF.
     */
    static Map<File, int[]> splitPdf(File file) {
        try (PDDocument doc = Loader.loadPDF(file)) {
            File dir = Files.createTempDirectory("isdk-pdf").toFile();
            Map<File, int[]> pages = new LinkedHashMap<>();
            List<PDDocument> split = new Splitter().split(doc);
            for (int i = 0; i < split.size(); i++) {
                try (PDDocument one = split.get(i)) {
                    PDRectangle box = one.getPage(0).getMediaBox();
                    File page = new File(dir, "page-" + (i + 1) + ".pdf");
                    one.save(page);
                    pages.put(page, new int[]{Math.round(box.getWidth()), Math.round(box.getHeight())});
                }
            }
            return pages;
        } catch (IOException e) {
            return null;
        }
    }
}
