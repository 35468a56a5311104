package com.belrazo.binder.dsjava;

/**
 * Receives what the desktop-sharing transport learns from the server. Called on the socket's
 * thread.
 */
public interface IDSTpInstanceSink {
    boolean OnOpened();

    boolean OnClosed(int err);

    boolean OnDSTpStart(int err);

    boolean OnDSTpStop();

    boolean OnDSTpJoin(int err);

    boolean OnDSTpLeave();

    boolean OnDSTpSharingInfo(DSDefines.DSKE_DU_SHARINGINFO dsSharingInfo);

    boolean OnDSTpCaches(DSDefines.Cache[] arrCaches, int cacheCounts);

    boolean OnDSTpBlocks(DSDefines.Block[] arrBlocks, int blockCounts);

    boolean OnDSTpRequestCaches(DSDefines.Block[] arrBlocks, int blockCounts);

    boolean OnDSTpMouseInfo(DSDefines.MouseInfo mouseInfo);

    void onDSProxyFailed();
}
