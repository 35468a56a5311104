package com.belrazo.binder.ui.page.pdf;

import com.belrazo.binder.ui.page.PageView;

/**
 * View of a PDF page; showBackground gets the local path of the downloaded PDF.
 */
public interface PdfPageView extends PageView {
}
