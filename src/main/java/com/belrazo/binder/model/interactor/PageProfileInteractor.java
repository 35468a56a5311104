package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderPageElement;

import java.util.List;

/**
 * One page: its annotation elements and comments, and page edits.
 */
public interface PageProfileInteractor extends Interactor {

    void init(BinderPage page, OnBinderPageCallback callback);

    void subscribe();

    void retrieveElements(Callback<List<BinderPageElement>> callback);

    void retrieveComments(Callback<List<BinderComment>> callback);

    void deleteElement(BinderPageElement element, Callback<Void> callback);

    void deleteElements(List<BinderPageElement> elements, Callback<Void> callback);

    void createElement(String svgTag, Callback<BinderPageElement> callback);

    void createElement(String svgTag, int elementType, Callback<BinderPageElement> callback);

    void createElement(String svgTag, int elementType, String name, String path, Callback<BinderPageElement> callback);

    void createElement(String svgTag, int elementType, List<String> names, List<String> paths, Callback<BinderPageElement> callback);

    void updateElement(BinderPageElement element, String svgTag, Callback<BinderPageElement> callback);

    void updateElement(BinderPageElement element, String svgTag, List<String> names, List<String> paths, Callback<BinderPageElement> callback);

    void createComment(String text, String mediaPath, long mediaLength, Callback<BinderComment> callback);

    void updateComment(BinderComment comment, String text, Callback<Void> callback);

    void deleteComment(BinderComment comment, Callback<Void> callback);

    void rotate(long degree, Callback<Void> callback);

    void updateVector(String filePath, boolean generateFeed, Callback<Void> callback);

    void requestPageEditor(Callback<Void> callback);

    void removePageEditor(Callback<Void> callback);

    void rename(String name, Callback<Void> callback);

    void cleanup();

    /**
     * Receives changes of the page, its elements and its comments.
     */
    interface OnBinderPageCallback {
        void onPageElementsCreated(List<BinderPageElement> elements);

        void onPageElementsUpdated(List<BinderPageElement> elements);

        void onPageElementsDeleted(List<BinderPageElement> elements);

        void onPageUpdated();

        void onPageVectorUpdated();

        void onPageDeleted();

        void onPageCommentsCreated(List<BinderComment> comments);

        void onPageCommentsUpdated(List<BinderComment> comments);

        void onPageCommentsDeleted(List<BinderComment> comments);
    }
}
