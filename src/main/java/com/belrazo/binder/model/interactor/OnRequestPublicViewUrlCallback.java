package com.belrazo.binder.model.interactor;

/**
 * Receives the public view link of a binder resource (file, folder, pages or meet recording).
 */
public interface OnRequestPublicViewUrlCallback {

    /**
     * @param url          - the public view url
     * @param thumbnailUrl - the thumbnail url, or null
     * @param downloadUrl  - the download url, or null
     */
    void onRequestPublicViewUrlSuccess(String url, String thumbnailUrl, String downloadUrl);

    void onRequestPublicViewUrlFailed(int errorCode, String message);
}
