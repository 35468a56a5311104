package com.belrazo.binder.ui.page;

/**
 * View side of a page presenter: download progress and the page background.
 */
public interface PageView {
    void showProgress();

    void hideProgress();

    void setProgress(int progress, int total);

    /**
     * Shows the page background from a local file path.
     */
    void showBackground(String path);
}
