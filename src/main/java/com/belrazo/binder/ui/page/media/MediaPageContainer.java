/*
 * Shows a media page as a background thumbnail with a progress layer and a play button, and acts
 * as the view side of a presenter pair. On attach it hands the BinderPage stored in its tag to the
 * presenter created in init, then registers itself so the presenter can drive the background, the
 * progress display and playback. Playback is not done here. A tap on the play button goes to the
 * presenter, which calls back playVideo or playAudio, and these post an event on the shared core
 * bus for another component to handle.
 */
package com.belrazo.binder.ui.page.media;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.ui.eventbus.CoreBusProvider;
import com.belrazo.binder.ui.eventbus.CoreEvent;
import com.belrazo.binder.ui.page.PageContainer;
import com.belrazo.binder.ui.page.layer.ActionLayer;
import com.belrazo.binder.ui.page.layer.BackgroundLayer;

import java.util.HashMap;
import java.util.Map;

public class MediaPageContainer extends PageContainer implements View.OnClickListener, MediaPageView {

    private BackgroundLayer backgroundLayer;
    private ActionLayer actionLayer;
    private ImageButton playButton;

    private MediaPagePresenter presenter;

    public MediaPageContainer(Context context) {
        super(context);
        init();
    }

    public MediaPageContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MediaPageContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The presenter throws if it has no page when onViewCreate runs, so attaching fails when
        // the tag is not a BinderPage.
        Object tag = super.getTag();
        if (tag instanceof BinderPage) {
            presenter.initialize((BinderPage) tag);
        }
        presenter.onViewCreate(this);
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_play:
                if (presenter != null) {
                    presenter.playOnline();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_media_page;
    }

    @Override
    public void showBackground(String thumbnailUrl) {
        if (backgroundLayer != null) {
            // The string is parsed as a URI, and the presenter passes the downloaded background
            // path here.
            backgroundLayer.setImageURI(Uri.parse(thumbnailUrl));
        }
    }

    @Override
    public void showProgress() {
        if (actionLayer != null) {
            actionLayer.showProgress();
        }
    }

    @Override
    public void hideProgress() {
        if (actionLayer != null) {
            actionLayer.hideProgress();
        }
    }

    @Override
    public void setProgress(int cur, int max) {
        if (actionLayer != null) {
            actionLayer.setProgress(cur, max);
        }
    }

    @Override
    public void playVideo(String url, String name) {
        // The receiver of code 502 reads the address under "url" and the display name under
        // "fileName". Audio uses code 503 and sends the bare URL instead of a map.
        Map<String, String> data = new HashMap<>();
        data.put("url", url);
        data.put("fileName", name);
        CoreEvent event = CoreEvent.obtain(this, 502, data);
        CoreBusProvider.getInstance().post(event);
    }

    @Override
    public void playAudio(String url) {
        CoreEvent event = CoreEvent.obtain(this, 503, url);
        CoreBusProvider.getInstance().post(event);
    }

    protected void init() {
        backgroundLayer = (BackgroundLayer) super.findViewById(R.id.background);
        actionLayer = (ActionLayer) super.findViewById(R.id.top);
        playButton = (ImageButton) super.findViewById(R.id.btn_play);
        // playButton is dereferenced without a check, so the lookup must find btn_play or
        // construction throws.
        playButton.setOnClickListener(this);

        // One presenter lives as long as this view, so the background path cached in it is kept
        // across detach and reattach.
        presenter = new MediaPagePresenterImpl();
    }
}
