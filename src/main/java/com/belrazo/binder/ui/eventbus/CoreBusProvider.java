package com.belrazo.binder.ui.eventbus;

import com.squareup.otto.Bus;

/**
 * Holds the one process-wide event bus that page containers post CoreEvents to and pagers
 * subscribe on. Posts, registers and unregisters happen on the main thread.
 */
public final class CoreBusProvider {
    private static final Bus BUS = new Bus();

    private CoreBusProvider() {
    }

    public static Bus getInstance() {
        return BUS;
    }
}
