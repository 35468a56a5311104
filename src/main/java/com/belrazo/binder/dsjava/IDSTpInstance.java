package com.belrazo.binder.dsjava;

import com.belrazo.binder.websocket.MXProxyInfo;

import java.util.ArrayList;

/**
 * Desktop-sharing transport: connects to the DS server and sends the session requests and the
 * shared screen data.
 */
public interface IDSTpInstance {
    boolean DSTpInit(DSDefines.MX_DESKTOPSHARINGCONFIG dsConfig, MXProxyInfo proxyInfo);

    boolean DSStart(String dsId);

    boolean DSStop();

    boolean DSTpJoin(String dsId);

    boolean DSTpLeave();

    boolean DSTpRequestCaches(DSDefines.Block[] arrBlocks, int blkCnt);

    boolean DSSendSharingInfo(DSDefines.DSKE_DU_SHARINGINFO dsSharingInfo);

    boolean DSSendCaches(ArrayList<DSDefines.Cache> caches);

    boolean DSSendBlocks(ArrayList<DSDefines.Block> blocks);
}
