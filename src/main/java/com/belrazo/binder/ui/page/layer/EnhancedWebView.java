/*
 * WebView that applies one fixed set of settings in every constructor: JavaScript on, pinch zoom
 * without on-screen buttons, a wide viewport in overview mode, and a client that keeps link
 * navigation inside this view and rewrites the page viewport after each load. A scrolling flag is
 * set on the first scroll change and cleared when the finger lifts. The client is removed once the
 * view detaches from its window.
 */
package com.belrazo.binder.ui.page.layer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

public class EnhancedWebView extends WebView {

    private static Logger logger = LoggerFactory.getLogger(EnhancedWebView.class);
    /**
     * True from the first scroll change until the next ACTION_UP touch event clears it in
     * resetScrolling.
     */
    private boolean scrolling;

    public EnhancedWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        configureWebView();
    }

    public EnhancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configureWebView();
    }

    public EnhancedWebView(Context context) {
        super(context);
        configureWebView();
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing the client after detaching stops the page-load callbacks set in
        // configureWebView from reaching this view once it has left the window.
        super.setWebViewClient(null);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (!this.scrolling) {
            this.scrolling = true;

        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // getActionMasked strips the pointer index bits, so ACTION_UP matches however many
        // pointers were down; the event still goes to super, so normal touch handling is
        // unchanged.
        final int action = ev.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_UP:
                resetScrolling();
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void resetScrolling() {
        if ((this.scrolling)) {

        }
        this.scrolling = false;
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    private void configureWebView() {

        WebSettings settings = this.getSettings();
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
        // setDisplayZoomControls exists from API 11 and TEXT_AUTOSIZING from API 19; older devices
        // keep their defaults.
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            settings.setDisplayZoomControls(false);
        }
        if (android.os.Build.VERSION.SDK_INT >= 19) {
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        }

        super.setWebViewClient(new WebViewClient() {
                                   // Loading the url here and returning true keeps link navigation
                                   // inside this view instead of passing it to another app.
                                   public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                       view.loadUrl(url);
                                       return true;
                                   }

                                   @Override
                                   public void onPageStarted(WebView view, String url, Bitmap bitmap) {
                                       super.onPageStarted(view, url, bitmap);
                                       logger.debug("onPageStarted url=" + url);

                                   }

                                   @Override
                                   public void onLoadResource(WebView view, String url) {
                                       super.onLoadResource(view, url);
                                       logger.debug("onLoadResource url=" + url);
                                   }

                                   @Override
                                   public void onPageFinished(WebView view, String url) {
                                       // After each load, a script sets an existing viewport meta
                                       // tag to width=device-width or appends one to the head, so
                                       // pages without their own viewport lay out to the device
                                       // width even with the wide viewport setting on.
                                       view.loadUrl("javascript:var viewport=document.querySelector(\"meta[name=viewport]\");viewport?viewport.setAttribute(\"content\",\"width=device-width\"):document.getElementsByTagName(\"head\")[0].insertAdjacentHTML(\"beforeend\",'<meta name=\"viewport\" content=\"width=device-width\">');");
                                       super.onPageFinished(view, url);
                                       logger.debug("onPageFinished url=" + url);
                                   }


                               }
        );
    }


}
