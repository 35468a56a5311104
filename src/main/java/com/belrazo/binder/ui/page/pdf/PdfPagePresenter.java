package com.belrazo.binder.ui.page.pdf;

import com.belrazo.binder.ui.page.PagePresenter;

/**
 * Presenter of a PDF page.
 */
public interface PdfPagePresenter extends PagePresenter<PdfPageView> {
}
