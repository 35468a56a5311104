package com.belrazo.binder.model.interactor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One line queued for the server log (POST_LOG): when it was written, by which module, and what.
 */
class ServerLogObject {

    private final long time;
    private final String moduleName;
    private final String message;

    ServerLogObject(String moduleName, String message) {
        this.time = System.currentTimeMillis();
        this.moduleName = moduleName;
        this.message = message;
    }

    @Override
    public String toString() {
        String when = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(time));
        return when + " [" + moduleName + "] " + message;
    }
}
