/*
 * Overlay frame that inflates layout_top_layer into itself in every constructor and exposes the
 * layout's progress bar so callers can show it, hide it or set its value.
 */
package com.belrazo.binder.ui.page.layer;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.belrazo.binder.R;

/**
 * This is a layer to hold all of widgets for action on page.
 *
 */
public class ActionLayer extends FrameLayout {


    /**
     * Found by id in initView; since every constructor calls initView, it is set before any public
     * method can run.
     */
    private ProgressBar progressBar;

    public ActionLayer(Context context) {
        super(context);
        initView();
    }

    public ActionLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ActionLayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @TargetApi(21)
    public ActionLayer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    public void showProgress(){
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgress(){
        // GONE rather than INVISIBLE, so the hidden bar takes no layout space.
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Max is set first because ProgressBar clamps progress to the current max: with an old max of
     * 100, setProgress(150, 200) set in the other order would stop at 100.
     */
    public void setProgress(int progress, int max){
        progressBar.setMax(max);
        progressBar.setProgress(progress);
    }

    private void initView() {
        // Passing this as the root attaches the inflated views as children of this frame.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_top_layer, this);
        progressBar = super.findViewById(R.id.progress);
    }
}
