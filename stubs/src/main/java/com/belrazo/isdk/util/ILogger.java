/*
 * Stand-in for the core library com.belrazo.isdk (the maker's native libmxisdkcore and its cloud
 * server, which cannot be had): the logger the core writes through.
 */
package com.belrazo.isdk.util;

/**
 * Receives the core's log lines.
 */
public interface ILogger {
    void d(String tag, String msg);

    void w(String tag, String msg);

    void e(String tag, String msg);
}
