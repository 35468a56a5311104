package com.belrazo.meetsdk;

import android.support.v4.app.Fragment;

/**
 * Represents file presenting in a session: the presenter adds files and whiteboards whose pages
 * every participant sees in the fragment from createFilePresentingFragment, and annotates them
 * through the tool provider.
 */
public interface FilePresentingProvider {

    /**
     * Callback for file presenting events.
     */
    interface OnFilePresentingEventListener {
        /**
         * Called on a participant when the presenter stopped file presenting.
         */
        void onFilePresentingStopped(FilePresentingProvider provider);
    }

    /**
     * Returns the fragment that shows the presented pages, for the app to put in its Activity; null
     * when the provider is no longer valid.
     */
    Fragment createFilePresentingFragment();

    /**
     * Returns the annotation tool provider of the shown page; null when the provider is no longer
     * valid.
     */
    AnnotationToolProvider getToolProvider();

    /**
     * Uploads a local file (image, PDF or other document) and presents its first page.
     */
    void addFile(String filePath, ApiCallback<Void> callback);

    /**
     * Creates a whiteboard of the given size and presents it.
     */
    void addWhiteBoard(long width, long height, ApiCallback<Void> callback);

    /**
     * Leaves file presenting; when the presenter leaves, sharing stops for everyone.
     */
    void quitShare(ApiCallback<Void> callback);

    /**
     * Deletes the presented files and stops file presenting for everyone.
     */
    void forceEndShare(ApiCallback<Void> callback);
}
