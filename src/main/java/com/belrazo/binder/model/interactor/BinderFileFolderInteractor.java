package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.UserBinder;

import java.util.List;

/**
 * Folders, files and pages of one binder: list, create, rename, copy, move, merge, rotate, delete and share.
 */
public interface BinderFileFolderInteractor extends Interactor {

    void init(BinderObject binder, OnBinderFileFolderCallback callback);

    void retrieveSubFolders(BinderFolder parent, Callback<List<BinderFolder>> callback);

    void retrieveSubFiles(BinderFolder parent, Callback<List<BinderFile>> callback);

    void createFolder(String name, BinderFolder parent, Callback<BinderFolder> callback);

    void renameFolder(BinderFolder folder, String newName, Callback<Void> callback);

    void deleteFolder(BinderFolder folder, boolean recursively, Callback<Void> callback);

    void copyFiles(List<BinderFile> files, UserBinder destBinder, BinderFolder destFolder, Callback<Void> callback);

    void copyFiles(List<BinderFile> files, String newBinderName, BinderFolder destFolder, Callback<Void> callback);

    void renameFile(BinderFile file, String newName, Callback<Void> callback);

    void deleteFiles(List<BinderFile> files, Callback<Void> callback);

    void moveFiles(List<BinderFile> files, BinderFolder destFolder, UserBinder destBinder, Callback<Void> callback);

    void moveFiles(List<BinderFile> files, BinderFolder destFolder, String newBinderName, Callback<Void> callback);

    void moveFile(BinderFile srcFile, BinderFile nextFile, Callback<Void> callback);

    void mergeFiles(List<BinderFile> files, BinderFile destFile, Callback<Void> callback);

    void mergeFiles(List<BinderFile> files, String newFileName, Callback<Void> callback);

    void requestPublicViewUrl(BinderFolder folder, OnRequestPublicViewUrlCallback callback);

    void requestPublicViewUrl(BinderFile file, OnRequestPublicViewUrlCallback callback);

    void requestPublicViewUrl(List<BinderFile> files, List<BinderPage> pages, OnRequestPublicViewUrlCallback callback);

    void emailPublicViewUrl(List<BinderFolder> folders, List<BinderFile> files, List<BinderPage> pages, List<String> emails, String message, Callback<Void> callback);

    void deletePages(List<BinderPage> pages, Callback<Void> callback);

    void rotateFile(BinderFile file, long degree);

    void rotatePage(BinderPage page, long degree);

    void rotatePages(List<BinderPage> pages, long degree);

    void mergePages(List<BinderPage> pages, String newName, Callback<Void> callback);

    void copyPages(List<BinderPage> pages, UserBinder binder, BinderFolder folder, boolean withAnnotations, boolean withComments, Callback<Void> callback);

    void copyPages(List<BinderPage> pages, UserBinder binder, BinderFolder folder, boolean withAnnotations, boolean withComments, String newFileName, Callback<Void> callback);

    void copyPages(List<BinderPage> pages, String newBinderName, boolean withAnnotations, boolean withComments, String newFileName, Callback<Void> callback);

    void movePages(List<BinderPage> pages, BinderFolder folder, UserBinder binder, boolean withAnnotations, boolean withComments, String newFileName, Callback<Void> callback);

    void movePages(List<BinderPage> pages, BinderFolder folder, String newBinderName, boolean withAnnotations, boolean withComments, String newFileName, Callback<Void> callback);

    void movePage(BinderPage page, BinderPage before, Callback<Void> callback);

    void cleanup();

    /**
     * Receives changes of the binder's files and pages.
     */
    interface OnBinderFilePageCallback {
        void onBinderFilesCreated(List<BinderFile> files);

        void onBinderFilesUpdated(List<BinderFile> files);

        void onBinderFilesDeleted(List<BinderFile> files);

        void onBinderFileOrderUpdated(BinderFolder folder);

        void onBinderPagesCreated(List<BinderPage> pages);

        void onBinderPagesUpdated(List<BinderPage> pages);

        void onBinderPagesDeleted(List<BinderPage> pages);

        void onBinderPageOrderUpdated();
    }

    /**
     * Receives changes of the binder's folders as well as of its files and pages.
     */
    interface OnBinderFileFolderCallback extends OnBinderFilePageCallback {
        void onBinderFoldersCreated(List<BinderFolder> folders);

        void onBinderFoldersUpdated(List<BinderFolder> folders);

        void onBinderFoldersDeleted(List<BinderFolder> folders);
    }
}
