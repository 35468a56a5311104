package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderReference;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;

import java.util.List;

/**
 * One todo: its fields, comments, activities and references.
 */
public interface TodoProfileInteractor extends Interactor {

    void init(BinderTodo todo, OnTodoProfileCallback callback);

    void copyTodo(UserBinder destBinder, Callback<Void> callback);

    void deleteTodo(Callback<Void> callback);

    void retrieveComments(Callback<List<BinderComment>> callback);

    void retrieveActivities(Callback<List<BinderFeed>> callback);

    void retrieveReferences(Callback<List<BinderReference>> callback);

    void createReferences(List<EntityBase> pageOrFiles, Callback<Void> callback);

    void deleteReference(BinderReference reference, Callback<Void> callback);

    void updateName(String newName, Callback<Void> callback);

    void updateNote(String newDescription, Callback<Void> callback);

    void setDueDate(long newTime, Callback<Void> callback);

    void setReminderMe(long newTime, Callback<Void> callback);

    void assignTo(UserObject assignee, Callback<Void> callback);

    void createComment(String text, Callback<BinderComment> callback);

    void updateComment(BinderComment comment, String text, Callback<Void> callback);

    void deleteComment(BinderComment comment, Callback<Void> callback);

    void markFlagged(boolean flagged, Callback<Void> callback);

    void markCompleted(boolean completed, Callback<Void> callback);

    void cleanup();

    /**
     * Receives changes of the todo and its comments, activities and attachments.
     */
    interface OnTodoProfileCallback {
        void onTodoUpdated();

        void onTodoDeleted();

        void onTodoReminderUpdated();

        void onCommentsCreated(List<BinderComment> comments);

        void onCommentsUpdated(List<BinderComment> comments);

        void onCommentsDeleted(List<BinderComment> comments);

        void onActivitiesCreated(List<BinderFeed> feeds);

        void onActivitiesUpdated(List<BinderFeed> feeds);

        void onActivitiesDeleted(List<BinderFeed> feeds);

        void onAttachmentsCreated(List<BinderReference> references);

        void onAttachmentsUpdated(List<BinderReference> references);

        void onAttachmentsDeleted(List<BinderReference> references);
    }
}
