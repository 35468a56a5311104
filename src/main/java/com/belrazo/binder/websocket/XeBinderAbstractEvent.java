package com.belrazo.binder.websocket;

/**
 * A named reactor event; subclasses supply onEventFire.
 */
public abstract class XeBinderAbstractEvent implements XeBinderEvent {
    private final String name;

    public XeBinderAbstractEvent(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
