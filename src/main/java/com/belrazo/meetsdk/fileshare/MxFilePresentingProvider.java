package com.belrazo.meetsdk.fileshare;

import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.ViewGroup;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.FilePresentingProvider;
import com.belrazo.meetsdk.share.SharingPageFragment;

import java.util.List;
import java.util.Map;

/**
 * Internal extension of FilePresentingProvider that adds lifecycle, sharing entry points and
 * annotation callbacks used inside the SDK.
 */
public interface MxFilePresentingProvider extends FilePresentingProvider {
    /**
     * Expected to be called before the other methods and paired with cleanup.
     */
    public void init();

    public void cleanup();

    public void setOnIFilePresentingEventListener(MxFilePresentingProvider.OnInternalFilePresentingEventListener listener);

    public void shareExistedFile(final ApiCallback<Void> callback);

    public void shareDesktopFiles();

    public void shareWhiteBoard(long width, long height, String fileName, ApiCallback<Void> callback);

    public void shareBinderFiles(String binderId, List<BinderFile> files, ApiCallback<Void> result);

    public void shareWebNote(String filePath, String fileName, ApiCallback<Void> result);

    public void shareUrlFile(String filePath, String fileName, ApiCallback<Void> result);

    public void shareVideoFile(String filePath, String fileName, long width, long height, String backgroundPath, String thumbnailPath, long length, ApiCallback<Void> callback);

    public void shareGeoLocation(String path, String fileName, long width, long height, String thumbnailPath, Map<String, String> tags, ApiCallback<Void> callback);

    public void startShareWithPage(BinderPage page, ApiCallback<Void> callback);

    public ViewGroup getPresentingView();

    /**
     * Sharing page fragments report creation and destruction here so the provider can bind and
     * unbind the presenting view.
     */
    public void onSharingFragmentCreated(SharingPageFragment fragment);

    public void onSharingFragmentDestroyed(SharingPageFragment fragment);

    public void setLifecycleListener(OnLifecycleEventListener listener);

    public void deleteCurrentPage(ApiCallback<Boolean> callback);

    /**
     * True while a sharing session has started and not yet stopped.
     */
    public boolean isSharingStarted();

    public void notifyLaserPointerCleared(String pageId);

    /**
     * Coordinates are longs, the same form as LiveSessionEvents.onLaserPointerMoved.
     */
    public void notifyLaserPointerMoved(String pageId, long xPosition, long yPosition);

    /**
     * This callback is called when the file presenting is stopped
     */
    public interface OnLifecycleEventListener {
        public void onFilePresentingStopped();
    }

    /**
     * Callback for FilePresenting Event
     */
    public interface OnInternalFilePresentingEventListener {
        /**
         * This callback is called when get the camera image
         */
        public void onPickImage(FilePresentingProvider presentingProvider);

        /**
         * This callback is called when a signature is to be edited on the page.
         */
        public void onEditSignature(FilePresentingProvider presentingProvider);

        /**
         * This callback is called when annotation is finished on web note
         */
        public void onShowSelectContextMenu(FilePresentingProvider presentingProvider, RectF rect, ShapeDrawStyle shapeDrawStyle, boolean bExpandable);

        /**
         * This callback is called when touch event triggers on file/page
         */
        public void onHideSelectContextMenu(FilePresentingProvider presentingProvider);

        /**
         * This callback is called when Audio annotation is finished on web note
         */
        public void onCreateAudioBubble(FilePresentingProvider presentingProvider, Object bubbleImageInfo);

        /**
         * This callback is called when an existing audio bubble is to be edited.
         */
        public void onEditAudioBubble(FilePresentingProvider presentingProvider, Object bubbleImageInfo);

        /**
         * This callback is called when display the Audio play indicator
         */
        public void onShowBubblePlayIndicator(FilePresentingProvider presentingProvider, boolean visible, RectF rect);

        /**
         * This callback is called when Text Card annotation is finished on web note
         */
        public void onShowBubbleText(FilePresentingProvider presentingProvider, String text, float x, float y, Integer fontColor, float fontSize,
                                     Integer strokeColor, float strokeWidth, Typeface typeface);

        /**
         * Show and hide calls are paired; each show is expected to be followed by a hide.
         */
        public void onShowTextStyleSelectView(FilePresentingProvider presentingProvider);

        public void onHideTextStyleSelectView(FilePresentingProvider presentingProvider);

        /**
         * This callback is called when the shared page changes; unlike the others it carries no
         * provider.
         */
        public void onSharingPageSwitched();
    }

}
