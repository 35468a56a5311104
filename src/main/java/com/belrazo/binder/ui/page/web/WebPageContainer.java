/*
 * Hosts a web view inside a page container and renders a page from a URL, from an email-style URL
 * after cookie setup, or from the HTML text of a local file, as directed by a presenter. Every
 * constructor calls init, which looks up the web view and the progress layer and creates the
 * presenter. On attach, the page is read from the view tag and handed to the presenter, and then
 * this view is given to it, which starts content display. On detach the presenter drops this view,
 * and onDestroy releases the web view. Progress calls are passed straight to the action layer.
 */
package com.belrazo.binder.ui.page.web;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.ui.page.PageContainer;
import com.belrazo.binder.ui.page.layer.ActionLayer;
import com.belrazo.binder.ui.page.layer.EnhancedWebView;
import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * 'Web Page', includes Web docs, Web emails and Web URLs.
 */
public class WebPageContainer extends PageContainer implements WebPageView {

    //////////////////////////////////////////////////////////////////////////
    // static fields
    //////////////////////////////////////////////////////////////////////////
    private static Logger logger = LoggerFactory.getLogger(WebPageContainer.class);

    //////////////////////////////////////////////////////////////////////////
    // fields
    //////////////////////////////////////////////////////////////////////////
    private WebView webView;
    /**
     * Progress indicator looked up in init; the three progress methods call it without a null
     * check, so the indicator view has to be present in the layout.
     */
    private ActionLayer actionLayer;
    /**
     * Created once in init and kept across attach and detach cycles, so initialize and
     * onViewCreate can run on the same presenter again after a detach.
     */
    private WebPagePresenter presenter;
    private BinderPage page;

    //////////////////////////////////////////////////////////////////////////
    // constructors
    //////////////////////////////////////////////////////////////////////////
    public WebPageContainer(Context context) {
        super(context);
        init();
    }

    public WebPageContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WebPageContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The tag must be a BinderPage or null, since the cast rejects any other type; with no
        // tag, initialize is skipped and the presenter keeps whatever page it held before.
        page = (BinderPage) super.getTag();
        if (page != null) {
            presenter.initialize(page);
        }
        if (mPageControl != null) {
            mPageControl.showActionPanel();
        }
        // Runs after initialize so the presenter already has the page when it starts showing
        // content.
        presenter.onViewCreate(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The event is also fed to this container's own touch handling, but false is returned so
        // child views such as the web view still receive the whole gesture.
        super.onTouchEvent(ev);
        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Lets the presenter release its interactor and its reference to this view.
        presenter.onViewDestroy();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_web_page;
    }

    @Override
    public void showWebContent(String src, boolean isURL) {
        // Only a non-empty string flagged as a URL is loaded as a link; every other case, an empty
        // URL included, is handled as a local file path.
        if (isURL && !TextUtils.isEmpty(src)) {
            // read url
            String url = src.trim();
            // if there is no http protocol defined in url, add one as the default one.
            if (!url.toLowerCase().startsWith("http://")
                    && !url.toLowerCase().startsWith("https://")) {
                url = "http://" + url;
            }
            if (webView != null) {
                webView.loadUrl(url);
            }
        } else {
            String rawstr;
            try {
                // The whole file is read as UTF-8 text; if the read fails, the trace is only
                // printed and nothing is loaded.
                rawstr = FileUtils.readFileToString(new File(src), "utf-8");
                if (rawstr.length() > 0) {
                    // Text that starts with '<' is used as it is; any other text has its first and
                    // last characters cut off before the same clean-up, so a file holding
                    // "<p>a</p>" wrapped in one extra character at each end still yields <p>a</p>.
                    if (rawstr.startsWith("<")) {
                        // The first pattern turns backslash-quote into a plain quote; the second
                        // is the regex \n, which removes real newline characters.
                        rawstr = rawstr.replaceAll("\\\\\"", "\"").replaceAll("\\n", "");
                    } else {
                        rawstr = rawstr.substring(1, rawstr.length() - 1)
                                .replaceAll("\\\\\"", "\"").replaceAll("\\n", "");
                    }
                    logger.debug("raw html: " + rawstr);
                    if (webView != null) {
                        // Loaded with no base URL and no history URL, so the HTML is rendered from
                        // the string alone.
                        webView.loadDataWithBaseURL(null, rawstr, "text/html", "utf-8", null);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void showWebEmail(String url) {
        if (!TextUtils.isEmpty(url)) {
            Uri webUri = Uri.parse(url);
            // createInstance has to run before the getInstance().sync() call below; session
            // cookies are then cleared before this page loads.
            CookieSyncManager.createInstance(getContext());
            CookieManager cookie = CookieManager.getInstance();
            cookie.setAcceptCookie(true);
            cookie.removeSessionCookie();
            String cookies = null;
            // set new cookies
            if (cookies != null) {
                String[] authenticationCookies = cookies.split(";");
                for (int i = 0; i < authenticationCookies.length; i++) {
                    cookie.setCookie(webUri.getHost(), authenticationCookies[i]);
                }
            }
            // Flushes the cookie changes before loadUrl starts the request.
            CookieSyncManager.getInstance().sync();
            if (webView != null) {
                webView.getSettings().setLoadsImagesAutomatically(true);
                webView.loadUrl(url.toString());
            }
        }
    }

    @Override
    public void showWebDoc(String path) {
        if (!TextUtils.isEmpty(path)) {
            try {
                // IOUtils reads through the file's URI using the platform default charset, unlike
                // showWebContent, which names UTF-8 explicitly.
                String doc = IOUtils.toString(new File(path).toURI());
                if (webView != null) {
                    webView.getSettings().setLoadsImagesAutomatically(true);
                    // The content is loaded as plain text with a UTF-8 encoding and no base URL.
                    webView.loadDataWithBaseURL(null, doc, "text/html", "utf-8", null);
                }
            } catch (IOException e) {
                logger.error("Error when loadWebDoc.", e);
            }
        }
    }

    @Override
    public void showProgress() {
        actionLayer.showProgress();
    }

    @Override
    public void hideProgress() {
        actionLayer.hideProgress();
    }

    @Override
    public void setProgress(int progress, int total) {
        actionLayer.setProgress(progress, total);
    }

    @Override
    public void showBackground(String localPath) {
        // we do not show background.
    }

    protected void init() {
        // These lookups only find views if the layout from getLayoutRes is already inflated by the
        // time init runs, right after the super constructor; the cast requires the webview id to
        // be an EnhancedWebView.
        webView = (EnhancedWebView) super.findViewById(R.id.webview);
        actionLayer = (ActionLayer) super.findViewById(R.id.indicator);
        presenter = new WebPagePresenterImpl();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // After destroy the web view must not be used again.
            webView.destroy();
        }
    }

}
