/*
 * DSTpController turns desktop-sharing calls into protobuf DsData requests sent over a web socket,
 * and turns incoming DsData frames back into calls on an IDSTpInstanceSink. DSTpInit stores the
 * config and posts a reactor event that creates and connects the socket. Until that event has run,
 * socket is null, so start, join and stop return false. Each request carries a fresh random UUID
 * as its sequence and is sent by posting a reactor event from sendRequest. currentDsId, set by
 * start or join, tags the later stop, leave, cache, block and sharing-info requests. Received
 * frames are parsed in onReceive and routed by type in dispatchResponse, and content frames are
 * split by which fields they carry.
 */
package com.belrazo.binder.dsjava;

import android.graphics.Rect;
import android.util.Log;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.belrazo.binder.websocket.MXProxyInfo;
import com.belrazo.binder.websocket.XeBinderAbstractEvent;
import com.belrazo.binder.websocket.XeBinderEvent;
import com.belrazo.binder.websocket.XeBinderReactor;
import com.belrazo.binder.websocket.XeBinderWebSocket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * @brief Desktop sharing control. This class handles all the DS related
 *        request/response
 *
 *        Requests (start, stop, join, leave, sharing info, caches, blocks) are
 *        sent over a web socket; responses are dispatched to the sink.
 */
public class DSTpController extends DSClientSocketSink implements IDSTpInstance {
    private static String tag = DSTpController.class.getSimpleName();

    /**
     * Read by connectSocket and generateWebSocketHttpHeaders, so DSTpInit must set it before the
     * connect event fires.
     */
    private DSDefines.MX_DESKTOPSHARINGCONFIG config;
    /**
     * Set as soon as a start or join request is posted, not when the server confirms it. Nothing
     * in this class clears it again, so stop and leave keep sending for the last id.
     */
    private String currentDsId;
    /**
     * Created on the reactor by connectSocket and set to null by release and onDisconnect. Start,
     * join and stop test it before sending.
     */
    private XeBinderWebSocket socket;
    private IDSTpInstanceSink sink = null;

    public void setSink(IDSTpInstanceSink sink) {
        this.sink = sink;
    }

    /*
     * clears the sink, detaches from the socket and closes it
     */
    public void release() {
        // Cleared first, so an onDisconnect that arrives after the close finds no sink and does
        // not call OnClosed.
        sink = null;
        if (socket != null) {
            socket.clearSink();
            // Closed on the reactor, after the requests already queued there (such as the stop).
            final XeBinderWebSocket closing = socket;
            XeBinderReactor.getInstance().postEvent(new XeBinderAbstractEvent("closeClientSocket") {
                @Override
                public void onEventFire() {
                    closing.disconnect();
                }
            });
        }
        // Nulled right away, so sendRequest calls made after release log an error and drop the
        // request instead of queuing it for the closing socket.
        socket = null;
    }

    @Override
    public boolean DSTpInit(DSDefines.MX_DESKTOPSHARINGCONFIG dsConfig, MXProxyInfo proxyInfo) {
        Log.w(tag, "DSTpInit dsConfig=" + dsConfig.toString());
        // Must be stored before the event is posted, because connectSocket reads config.ServerAddr
        // when the event fires.
        config = dsConfig;
        XeBinderEvent event = new XeBinderAbstractEvent("initClientSocket") {
            @Override
            public void onEventFire() {
                connectSocket();
            }
        };
        XeBinderReactor.getInstance().postEvent(event);

        // Returns before any connection exists; whether connecting worked is reported later
        // through OnOpened or OnClosed.
        return true;
    }

    @Override
    public boolean DSStart(final String dsId) {
        Log.w(tag, "DSStart dsId=" + dsId);
        // A null id is refused before anything is built.
        if (dsId == null)
            return false;

        Dsdef.DsData.Builder cliReqBuilder = Dsdef.DsData.newBuilder();
        cliReqBuilder.setType(Dsdef.DsDataType.DS_DATA_START);
        cliReqBuilder.setDsId(dsId);
        cliReqBuilder.setSequence(UUID.randomUUID().toString());
        final Dsdef.DsData clientRequest = cliReqBuilder.build();
        Log.w(tag, "DSStart request=" + clientRequest.toByteString());

        // socket is still null if the init event has not run yet or the connection has dropped;
        // then the method returns false and currentDsId is left as it was.
        if (socket != null) {
            sendRequest(clientRequest);
            currentDsId = dsId;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean DSStop() {
        Log.w(tag, "DSStop mDsId=" + currentDsId);
        // With no active id nothing is sent and the stop counts as done.
        if (currentDsId == null) {
            /*
             * already stopped
             */
            return true;
        }

        final Dsdef.DsData.Builder cliReqBuilder = Dsdef.DsData.newBuilder();
        cliReqBuilder.setType(Dsdef.DsDataType.DS_DATA_STOP);
        cliReqBuilder.setDsId(currentDsId);
        cliReqBuilder.setSequence(UUID.randomUUID().toString());
        Dsdef.DsData clientRequest = cliReqBuilder.build();

        Log.w(tag, "DSStop request=" + clientRequest.toByteString());
        // If the socket is gone, the method returns false and currentDsId is kept.
        if (socket != null) {
            sendRequest(clientRequest);
            return true;
        }

        return false;
    }

    @Override
    public boolean DSTpJoin(String dsId) {
        Log.w(tag, "DSTpJoin dsId=" + dsId);

        Dsdef.DsData.Builder cliReqBuilder = Dsdef.DsData.newBuilder();
        cliReqBuilder.setType(Dsdef.DsDataType.DS_DATA_JOIN);
        cliReqBuilder.setDsId(dsId);
        cliReqBuilder.setSequence(UUID.randomUUID().toString());
        Dsdef.DsData clientRequest = cliReqBuilder.build();

        Log.w(tag, "DSTpJoin request=" + clientRequest.toByteString());
        // Same gating as DSStart: the id is only remembered when a socket exists to carry the
        // request.
        if (socket != null) {
            sendRequest(clientRequest);
            currentDsId = dsId;
            return true;
        }
        return false;
    }

    @Override
    public boolean DSTpLeave() {
        Log.w(tag, "DSTpLeave mDsId=" + currentDsId);
        if (currentDsId == null) {
            return true;
        }
        Dsdef.DsData.Builder cliReqBuilder = Dsdef.DsData.newBuilder();
        cliReqBuilder.setType(Dsdef.DsDataType.DS_DATA_LEAVE);
        cliReqBuilder.setDsId(currentDsId);
        cliReqBuilder.setSequence(UUID.randomUUID().toString());
        Dsdef.DsData clientRequest = cliReqBuilder.build();
        Log.w(tag, "DSTpLeave request=" + clientRequest.toByteString());
        // Unlike DSStop, this returns true even when no socket exists and nothing was sent.
        if (socket != null) {
            sendRequest(clientRequest);
        }
        return true;
    }

    @Override
    public boolean DSTpRequestCaches(DSDefines.Block[] arrBlocks, int blkCnt) {
        Log.w(tag, "DSTpRequestCaches blkCnt=" + blkCnt + " mDsId=" + currentDsId);
        // Requires an id from an earlier start or join.
        if (currentDsId == null) {
            return false;
        }
        Dsdef.DsData.Builder cliReqBuilder = Dsdef.DsData.newBuilder();
        cliReqBuilder.setType(Dsdef.DsDataType.DS_DATA_GET_CACHES);
        cliReqBuilder.setSequence(UUID.randomUUID().toString());
        cliReqBuilder.setDsId(currentDsId);
        // Loops over blkCnt entries, not arrBlocks.length, so the caller must pass blkCnt no
        // larger than the array.
        for (int i = 0; i < blkCnt; i++) {
            Dsdef.DsBlock.Builder blkBuilder = Dsdef.DsBlock.newBuilder();
            blkBuilder.setIndex(arrBlocks[i].blockIndex);
            blkBuilder.setPduId(arrBlocks[i].blockPduId);
            blkBuilder.setPosition(arrBlocks[i].blockPostion);
            blkBuilder.setCacheIndex(arrBlocks[i].cacheIndex);
            blkBuilder.setCachePduId(arrBlocks[i].cachePduId);
            blkBuilder.setMonitorId(arrBlocks[i].monitorId);
            /* rect */
            Dsdef.DsRect.Builder dsRectBuilder = Dsdef.DsRect.newBuilder();
            Rect rcBlock = arrBlocks[i].rcBlock;
            dsRectBuilder.setX(rcBlock.left);
            dsRectBuilder.setY(rcBlock.top);
            // Width and height come from the edges: left 10 and right 74 give a width of 64.
            dsRectBuilder.setWidth(rcBlock.right - rcBlock.left);
            dsRectBuilder.setHeight(rcBlock.bottom - rcBlock.top);
            blkBuilder.setRect(dsRectBuilder);

            cliReqBuilder.addBlocks(blkBuilder.build());
        }

        Dsdef.DsData clientRequest = cliReqBuilder.build();
        // No socket check happens here; sendRequest logs and drops the request when the socket is
        // null, yet true is still returned.
        sendRequest(clientRequest);
        return true;
    }

    @Override
    public boolean DSSendSharingInfo(DSDefines.DSKE_DU_SHARINGINFO dsSharingInfo) {
        Log.w(tag, "DSSendSharingInfo dsSharingInfo=" + dsSharingInfo.toString() + " mDsId=" + currentDsId);
        Dsdef.DsData.Builder cliReqBuilder = Dsdef.DsData.newBuilder();
        cliReqBuilder.setType(Dsdef.DsDataType.DS_DATA_CREATE_SHARINGINFO);
        cliReqBuilder.setSequence(UUID.randomUUID().toString());
        // Uses currentDsId as it stands, with no check that a session is active.
        cliReqBuilder.setDsId(currentDsId);

        Dsdef.DsSharingInfo.Builder sharingInfoBuilder = Dsdef.DsSharingInfo.newBuilder();
        sharingInfoBuilder.setCaptureMode(dsSharingInfo.captureMode);
        long isDesktopSharing = 0;
        if (dsSharingInfo.isDesktopSharing) {
            isDesktopSharing = 1;
        }
        sharingInfoBuilder.setIsDesktopSharing(isDesktopSharing); // 0/1
        sharingInfoBuilder.setRect(toProtoRect(dsSharingInfo.rcAllSharedMonitors));

        // The loop is bounded by Monitors.count, not by the length of the monitors array.
        for (int i = 0; i < dsSharingInfo.Monitors.count; i++) {
            sharingInfoBuilder.addMonitors(toProtoMonitor(dsSharingInfo.Monitors.monitors[i]));
        }

        cliReqBuilder.setSharingInfo(sharingInfoBuilder.build());
        Dsdef.DsData clientRequest = cliReqBuilder.build();
        sendRequest(clientRequest);
        return true;
    }

    private Dsdef.DsMonitor toProtoMonitor(DSDefines.MX_MONITOR mon) {
        Dsdef.DsMonitor.Builder monBuilder = Dsdef.DsMonitor.newBuilder();
        monBuilder.setBackgroundColor(mon.backgroundColor);
        monBuilder.setBitsPixel(mon.bitsPixel);
        monBuilder.setMonitorId(mon.MonitorId);
        monBuilder.setMonitorName(mon.MonitorName);
        monBuilder.setRect(toProtoRect(mon.rcMonitor));
        return monBuilder.build();
    }

    /**
     * Converts edge coordinates to origin plus size: Rect(100, 50, 740, 530) gives x 100, y 50,
     * width 640, height 480.
     */
    private Dsdef.DsRect toProtoRect(Rect rect) {
        Dsdef.DsRect.Builder builder = Dsdef.DsRect.newBuilder();
        builder.setX(rect.left);
        builder.setY(rect.top);
        builder.setWidth(rect.width());
        builder.setHeight(rect.height());
        return builder.build();
    }

    @Override
    public boolean DSSendCaches(ArrayList<DSDefines.Cache> caches) {
        Dsdef.DsData.Builder cliReqBuilder = Dsdef.DsData.newBuilder();
        cliReqBuilder.setType(Dsdef.DsDataType.DS_DATA_CREATE_CACHES);
        cliReqBuilder.setSequence(UUID.randomUUID().toString());
        cliReqBuilder.setDsId(currentDsId);

        // Each cache is sent with exactly one cache-data entry, built from the fields ending in 1.
        for (DSDefines.Cache aCache : caches) {
            Dsdef.DsCache.Builder cacheBuilder = Dsdef.DsCache.newBuilder();
            cacheBuilder.setIndex(aCache.cacheIndex);
            cacheBuilder.setPduId(aCache.cachePduId);
            Dsdef.DsCacheData.Builder cachDataBuilder = Dsdef.DsCacheData.newBuilder();
            Dsdef.DsCacheType type = Dsdef.DsCacheType.valueOf(aCache.cacheType1);
            // If the number maps to no DsCacheType, the type stays unset and only a log line is
            // written; the data is still sent.
            if (type != null) {
                cachDataBuilder.setType(type);
            } else {
                Log.e(tag, "DsCacheType = " + aCache.cacheType1);
            }
            cachDataBuilder.setDataSize(aCache.dataSize1);
            // copyFrom copies buf1, so the caller can reuse the buffer once this call returns.
            cachDataBuilder.setData(ByteString.copyFrom(aCache.buf1));
            cacheBuilder.addCacheData(cachDataBuilder.build());
            // add cache
            cliReqBuilder.addCaches(cacheBuilder.build());
        }

        Dsdef.DsData clientRequest = cliReqBuilder.build();
        sendRequest(clientRequest);
        return true;
    }

    @Override
    public boolean DSSendBlocks(ArrayList<DSDefines.Block> blocks) {
        Dsdef.DsData.Builder cliReqBuilder = Dsdef.DsData.newBuilder();
        cliReqBuilder.setType(Dsdef.DsDataType.DS_DATA_CREATE_BLOCKS);
        cliReqBuilder.setSequence(UUID.randomUUID().toString());
        cliReqBuilder.setDsId(currentDsId);

        // Carries the same block fields as DSTpRequestCaches, but walks the whole list and
        // converts the rect with toProtoRect.
        for (DSDefines.Block aBlock : blocks) {
            Dsdef.DsBlock.Builder blockBuilder = Dsdef.DsBlock.newBuilder();
            blockBuilder.setIndex(aBlock.blockIndex);
            blockBuilder.setPduId(aBlock.blockPduId);
            blockBuilder.setCacheIndex(aBlock.cacheIndex);
            blockBuilder.setCachePduId(aBlock.cachePduId);
            blockBuilder.setMonitorId(aBlock.monitorId);
            blockBuilder.setPosition(aBlock.blockPostion);
            blockBuilder.setRect(toProtoRect(aBlock.rcBlock));
            cliReqBuilder.addBlocks(blockBuilder.build());
        }

        Dsdef.DsData clientRequest = cliReqBuilder.build();
        sendRequest(clientRequest);
        return true;
    }

    /**** Socket IO ************************************************/

    private boolean connectSocket() {
        Log.w(tag, "initClientSocket");
        // The null check stops a second DSTpInit from opening a second socket. Passing this as the
        // sink sends connect, receive and disconnect callbacks back to this controller.
        if (socket == null) {
            socket = new XeBinderWebSocket();
            socket.connect(config.ServerAddr, this, generateWebSocketHttpHeaders());
        }

        return true;
    }

    private void sendRequest(final Dsdef.DsData request) {
        if (socket == null) {
            Log.e(tag, "mDSClientSocket is null");
            return;
        }
        // The socket is captured when the request is posted, so the event still sends on that
        // socket even if release or onDisconnect nulls the field before it fires.
        final XeBinderWebSocket currentSocket = socket;
        XeBinderEvent event = new XeBinderAbstractEvent("initClientSocket") {
            @Override
            public void onEventFire() {
                if (currentSocket != null) {
                    // The message is serialized when the event fires, not when it is posted.
                    currentSocket.send(request.toByteArray());
                }
            }
        };
        XeBinderReactor.getInstance().postEvent(event);
    }

    /**
     * Needs config to be set; the roster id travels as the Cookie header and the token as the
     * Authorization header.
     */
    protected HashMap<String, String> generateWebSocketHttpHeaders() {
        HashMap<String, String> httpHeaders = new HashMap<String, String>();
        httpHeaders.put("User-Agent", "Example-DS:Android");
        httpHeaders.put("Cookie", config.RosterId);
        httpHeaders.put("Authorization", config.Token);
        return httpHeaders;
    }

    /* DSClientSocket callbacks */

    @Override
    public void onConnect(Reason reason, DSClientSocketSink sink) {
        // The sink parameter is ignored; the event is forwarded to the controller's own sink.
        Log.w(tag, "onConnect reason=" + reason);
        if (this.sink != null) {
            this.sink.OnOpened();
        }
    }

    @Override
    public void onDisconnect(Reason reason, DSClientSocketSink sink) {
        Log.w(tag, "onDisconnect reason=" + reason);
        if (this.sink != null) {
            // The close reason reaches the sink as the enum's ordinal.
            this.sink.OnClosed(reason.ordinal());
        }
        // After this, requests fail until DSTpInit posts a new connect.
        socket = null;
    }

    @Override
    public void onReceive(byte[] data, DSClientSocketSink sink) {
        // A frame that does not parse as DsData is dropped after its stack trace is printed, and
        // no sink callback is made.
        try {
            Dsdef.DsData rep = Dsdef.DsData.parseFrom(data);
            dispatchResponse(rep);
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
    }

    private void dispatchResponse(Dsdef.DsData rep) {
        // Control responses go to their handlers whatever their code, and the handlers decide what
        // to report. Any other type with a failure code is logged and dropped.
        switch (rep.getType()) {
            case DS_DATA_START:
                handleStartResponse(rep);
                break;
            case DS_DATA_STOP:
                handleStopResponse(rep);
                break;
            case DS_DATA_JOIN:
                handleJoinResponse(rep);
                break;
            case DS_DATA_LEAVE:
                handleLeaveResponse(rep);
                break;
            default:
                /*
                 * data responses: sharing info, caches, blocks, mouse info
                 */
                if (rep.getCode() != Dsdef.DsDataCode.DS_CODE_SUCCESS) {
                    Log.e(tag, "handleDataResponse error, type=" + rep.getType() + " code=" + rep.getCode());
                    return;
                }
                handleContentResponse(rep);
                break;
        }
    }

    /*** dispatchResponse ************************************************/

    private void handleStartResponse(Dsdef.DsData rep) {
        Log.d(tag, "onStartedResp code=" + rep.getCode());
        if (null == sink)
            return;
        // Success is reported as 0; any other code is reported as its enum ordinal.
        if (rep.getCode() == Dsdef.DsDataCode.DS_CODE_SUCCESS) {
            sink.OnDSTpStart(0);
        } else {
            sink.OnDSTpStart(rep.getCode().ordinal());
        }
    }

    private void handleStopResponse(Dsdef.DsData rep) {
        Log.d(tag, "onStopResp code=" + rep.getCode());
        if (null == sink)
            return;

        // The stop is reported whatever the response code is.
        sink.OnDSTpStop();
    }

    private void handleJoinResponse(Dsdef.DsData rep) {
        Log.w(tag, "onJoinedResp code=" + rep.getCode());
        if (null == sink)
            return;
        if (rep.getCode() == Dsdef.DsDataCode.DS_CODE_SUCCESS) {
            // Same mapping as the start response: 0 for success, otherwise the code's ordinal.
            sink.OnDSTpJoin(0);
        } else {
            sink.OnDSTpJoin(rep.getCode().ordinal());
        }
    }

    private void handleLeaveResponse(Dsdef.DsData rep) {
        Log.w(tag, "onLeftResp code=" + rep.getCode());
        if (null == sink)
            return;
        // The leave is reported whatever the response code is.
        sink.OnDSTpLeave();
    }

    private void handleContentResponse(Dsdef.DsData rep) {
        // One frame may carry several parts. Each part is checked on its own, in this order:
        // sharing info, caches, blocks, mouse info.
        if (rep.hasSharingInfo()) {
            handleSharingInfo(rep);
        }
        if (rep.getCachesCount() > 0) {
            handleCaches(rep);
        }
        if (rep.getBlocksCount() > 0) {

            handleBlocks(rep);
        }
        if (rep.hasMouseInfo()) {

            handleMouseInfo(rep);
        }
    }

    private void handleSharingInfo(Dsdef.DsData rep) {
        Log.w(tag, "onSharingInfo");
        Dsdef.DsSharingInfo dsSharingInfo = rep.getSharingInfo();
        DSDefines.DSKE_DU_SHARINGINFO dsKeSharingInfo = new DSDefines.DSKE_DU_SHARINGINFO();
        // The conversion runs even when there is no sink, and its result is then discarded.
        dsKeSharingInfo.SetDSInfo(dsSharingInfo);
        dsSharingInfo = null;
        rep = null;
        if (null == sink) {
            return;
        }
        sink.OnDSTpSharingInfo(dsKeSharingInfo);

    }

    private void handleCaches(Dsdef.DsData rep) {
        int cacheCounts = rep.getCachesCount();
        if (null == sink) {
            return;
        }
        if (cacheCounts <= 0) {
            return;
        }

        // Each proto cache is converted into a Cache before the whole array is passed to the sink
        // together with its count.
        DSDefines.Cache caches[] = new DSDefines.Cache[cacheCounts];
        for (int i = 0; i < cacheCounts; i++) {
            Dsdef.DsCache cache = rep.getCaches(i);
            caches[i] = new DSDefines.Cache(cache);
        }
        rep = null;
        sink.OnDSTpCaches(caches, cacheCounts);

    }

    private void handleBlocks(Dsdef.DsData rep) {
        int blocksCnt = rep.getBlocksCount();
        if (null == sink) {
            return;
        }

        if (blocksCnt <= 0) {
            return;
        }
        DSDefines.Block blocks[] = new DSDefines.Block[blocksCnt];
        for (int i = 0; i < blocksCnt; i++) {
            Dsdef.DsBlock block = rep.getBlocks(i);
            blocks[i] = new DSDefines.Block(block);
        }
        Dsdef.DsDataType type = rep.getType();
        rep = null;
        // Blocks inside a GET_CACHES frame are the server asking for caches, so they go to
        // OnDSTpRequestCaches; blocks in frames of any other type go to OnDSTpBlocks.
        if (type == Dsdef.DsDataType.DS_DATA_GET_CACHES) {
            sink.OnDSTpRequestCaches(blocks, blocksCnt);
        } else {
            sink.OnDSTpBlocks(blocks, blocksCnt);
        }
    }

    private void handleMouseInfo(Dsdef.DsData rep) {
        Log.w(tag, "onMouseInfo");
        Dsdef.DsMouseInfo dsMouse = rep.getMouseInfo();
        // As with sharing info, the conversion happens before the sink check.
        DSDefines.MouseInfo mouseInfo = new DSDefines.MouseInfo(dsMouse);
        if (null == sink) {
            return;
        }
        sink.OnDSTpMouseInfo(mouseInfo);
    }

    @Override
    public void onProxyAuthFailed(DSClientSocketSink sink) {
        Log.w(tag, "onProxyAuthFailed");
        // Forwarded only when a sink is set; the controller's own state is left unchanged.
        if (this.sink != null) {
            this.sink.onDSProxyFailed();
        }
    }
}
