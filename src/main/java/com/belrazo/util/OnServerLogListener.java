package com.belrazo.util;

/**
 * Receives the log lines that a media engine wants sent to the server.
 */
public interface OnServerLogListener {

    void onOutputServerLog(int level, String strLog);
}
