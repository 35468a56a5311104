package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderTodo;

import java.util.List;

/**
 * Todos assigned to the current user across binders.
 */
public interface MyTodoListInteractor extends Interactor {

    void init();

    void retrieveTodoList(Callback<List<BinderTodo>> callback);
}
