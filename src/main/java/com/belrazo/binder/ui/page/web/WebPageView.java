package com.belrazo.binder.ui.page.web;

import com.belrazo.binder.ui.page.PageView;

/**
 * View of a web page: web content or a URL, a web email, or a downloaded web document.
 */
public interface WebPageView extends PageView {
    void showWebContent(String src, boolean isURL);

    void showWebEmail(String url);

    void showWebDoc(String path);
}
