package com.belrazo.binder.websocket;

/**
 * Work queued on the reactor thread.
 */
public interface XeBinderEvent {
    void onEventFire();

    String getName();
}
