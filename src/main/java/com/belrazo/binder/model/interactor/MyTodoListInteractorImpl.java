package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.InnerBinder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.log.Logger;
import com.belrazo.log.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MyTodoListInteractorImpl implements MyTodoListInteractor {
    private static final Logger logger = LoggerFactory.getLogger(MyTodoListInteractorImpl.class);

    private UserBindersInteractor userBindersInteractor;

    @Override
    public void init() {
        userBindersInteractor = new UserBindersInteractorImpl();
    }

    @Override
    public void retrieveTodoList(final Interactor.Callback<List<BinderTodo>> callback) {
        userBindersInteractor.retrieveBinders(true, new Interactor.Callback<Collection<UserBinder>>() {
            @Override
            public void onCompleted(Collection<UserBinder> response) {
                List<BinderTodo> todoList = new ArrayList<>();
                if (response != null) {
                    for (UserBinder userBinder : response) {
                        if (userBinder != null && userBinder.getOpenedTodoCount() > 0) {
                            InnerBinder innerBinder = userBinder.getInnerBinder();
                            if (innerBinder == null) {
                                continue;
                            }

                            List<BinderTodo> myTodoList = innerBinder.getMyTodoList();
                            if (myTodoList != null && !myTodoList.isEmpty()) {
                                todoList.addAll(myTodoList);
                            }
                        }
                    }
                }
                // A null binder collection gives an empty list through onCompleted, not an error.
                if (callback != null)
                    callback.onCompleted(todoList);
            }

            @Override
            public void onError(int errorCode, String message) {
                if (callback != null)
                    callback.onError(errorCode, message);
            }
        });
    }
}
