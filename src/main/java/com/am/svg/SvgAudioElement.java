package com.am.svg;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;

import java.io.File;
import java.util.ArrayList;

/**
 * Voice clip of an audio bubble, written as {@code <audio xlink:href="name"/>}; the recording is
 * a page resource named by href and played from localLink.
 */
public class SvgAudioElement extends SvgElement {

    private String href;
    private String localLink;

    @Override
    public void copyWithElement(SvgElement another) {
        super.copyWithElement(another);
        SvgAudioElement tmp = (SvgAudioElement) another;
        this.href = tmp.href;
        this.localLink = tmp.localLink;
    }

    @Override
    public Type getType() {
        return Type.svgAudio;
    }

    @Override
    public ShapeDrawStyle getShapeDrawStyle() {
        return ShapeDrawStyle.None;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getLocalLink() {
        return localLink;
    }

    public void setLocalLink(String localLink) {
        this.localLink = localLink;
    }

    @Override
    public String tagGenerate() {
        return "<audio xlink:href=\"" + href + "\"/>";
    }

    @Override
    public boolean hasResource() {
        return true;
    }

    @Override
    public boolean getResources(ArrayList<String> oNames, ArrayList<String> oPaths) {
        if (oNames == null || oPaths == null || localLink == null || href == null) {
            return false;
        }
        if (new File(localLink).exists()) {
            oNames.add(href);
            oPaths.add(localLink);
        }
        return true;
    }

    /**
     * Resolves the local file of the clip through the model; the callback completes whether or
     * not a path was found.
     */
    @Override
    public void loadResources(final Interactor.Callback<Void> callback) {
        if (mModelCallback == null) {
            callback.onCompleted(null);
            return;
        }
        mModelCallback.getResourcePath(getUniqueId(), href, new Interactor.Callback<String>() {
            @Override
            public void onCompleted(String path) {
                localLink = path;
                callback.onCompleted(null);
            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onCompleted(null);
            }
        });
    }
}
