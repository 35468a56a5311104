/*
 * Wraps the PDF library to open one file at a time and render a page into a bitmap that fits a
 * requested size. It owns the document, its file stream and the last rendered bitmap, and close
 * releases all three.
 */
package com.belrazo.binder.ui.page.pdf;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;
import com.radaee.pdf.Document;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;
import com.radaee.util.PDFFileStream;

public class PdfReader {
    private static final Logger logger = LoggerFactory.getLogger(PdfReader.class);
    private Document document;
    private PDFFileStream fileStream;

    /**
     * Only the latest render is kept, because each getBitmap recycles the previous one. A caller
     * must stop using an older bitmap once it asks for a new one.
     */
    private Bitmap bitmap;

    public Bitmap getBitmap(int pageNum, int width, int height) {
        if (document == null) {
            return null;
        }
        logger.debug("getBitmap()");
        Page page = document.GetPage(pageNum);

        // The fit is computed from the dimensions of page 0.
        float dw = document.GetPageWidth(0);
        float dh = document.GetPageHeight(0);

        float ws = width / dw;
        float hs = height / dh;
        // The smaller of the two ratios keeps the aspect ratio. For example, a 600 by 800 page
        // asked for 1080 by 1920 gives ws 1.8 and hs 2.4, so s is 1.8 and the bitmap is 1080 by
        // 1440.
        float s = ws > hs ? hs : ws;
        int w = (int) (dw * s);
        int h = (int) (dh * s);
        // The negative vertical scale with an offset of dh*s flips PDF's bottom-up y axis into
        // top-down bitmap rows.
        Matrix mat = new Matrix(s, -s, 0, dh * s);

        if (bitmap != null) {
            bitmap.recycle();
        }
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // The white fill gives the page a paper colour before the page is drawn over it.
        bitmap.eraseColor(Color.WHITE);
        page.RenderToBmp(bitmap, mat);

        page.Close();
        mat.Destroy();

        return bitmap;
    }

    public int open(String path) {
        logger.debug("open(), path={}", path);

        // Closing first releases any previous document, stream and bitmap.
        close();

        document = new Document();
        fileStream = new PDFFileStream();
        boolean ret = fileStream.open(path);

        if (!ret) {
            // the document was never opened, so it must not be rendered
            document = null;
            return -1;
        }

        // The method returns 0 on success, -1 if the file cannot be opened, or the library's
        // nonzero code if opening the document fails. Any failure leaves document null, so
        // getBitmap then returns null.
        int ocode = document.OpenStream(fileStream, null);

        if (ocode != 0) {
            document.Close();
            document = null;
            return ocode;
        }

        return 0;
    }

    public void close() {
        logger.debug("close()");
        if (document != null) {
            document.Close();
            document = null;
        }

        if (fileStream != null) {
            fileStream.close();
            fileStream = null;
        }

        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
