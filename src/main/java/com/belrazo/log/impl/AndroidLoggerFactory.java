package com.belrazo.log.impl;

import com.belrazo.log.Logger;

/**
 * Creates the package-private {@link AndroidLogger} for {@link com.belrazo.log.LoggerFactory}.
 */
public final class AndroidLoggerFactory {

    private AndroidLoggerFactory() {
    }

    public static Logger getLogger(String tag) {
        return new AndroidLogger(tag);
    }
}
