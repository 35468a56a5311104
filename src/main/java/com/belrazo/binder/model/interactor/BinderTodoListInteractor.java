package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.UserBinder;

import java.util.List;

/**
 * Todos of one binder: list all, open or completed ones, create and move them.
 */
public interface BinderTodoListInteractor extends Interactor {

    void init(BinderObject binder, OnBinderTodoCallback callback);

    void cleanup();

    void subscribe(Callback<List<BinderTodo>> callback);

    void retrieveAllTodoList(Callback<List<BinderTodo>> callback);

    void retrieveOpenedTodoList(Callback<List<BinderTodo>> callback);

    void retrieveCompletedTodoList(Callback<List<BinderTodo>> callback);

    void createTodo(String title, String description, Callback<BinderTodo> callback);

    void moveTodo(BinderTodo todo, BinderTodo nextTodo, Callback<Void> callback);

    void moveTodo(BinderTodo todo, UserBinder destBinder, Callback<Void> callback);

    /**
     * Receives changes of the binder's todos after subscribe.
     */
    interface OnBinderTodoCallback {
        void onTodoListCreated(List<BinderTodo> todos);

        void onTodoListUpdated(List<BinderTodo> todos);

        void onTodoListDeleted(List<BinderTodo> todos);
    }
}
