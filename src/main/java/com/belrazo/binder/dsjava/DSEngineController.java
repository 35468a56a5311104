/*
 * Runs one process-wide desktop-sharing engine that serves both the presenting side and the
 * viewing side, and dsConfig.IsPresenter chooses between them. A presenter starts through StartDS,
 * which also creates the capture provider. Captured frames arrive in onDSKeScreenData, where they
 * are cut into blocks on a fixed grid, matched to caches by MD5, JPEG-compressed when new, and
 * handed to the transport controller as caches followed by blocks. A viewer starts through JoinDS;
 * the transport then delivers sharing info, caches and blocks, and once every referenced cache is
 * present applyPendingBlocks paints the blocks into per-monitor buffers and reports the changed
 * area. Release has two phases: releaseDSEngineInst marks the instance as releasing, and if
 * stopping cannot finish at once the instance waits in that state until onDSCaptureStopped retries
 * the release.
 */
package com.belrazo.binder.dsjava;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import com.belrazo.binder.dsjava.DSDefines.Block;
import com.belrazo.binder.dsjava.DSDefines.Cache;
import com.belrazo.binder.dsjava.DSDefines.MX_DESKTOPSHARINGCONFIG;
import com.belrazo.binder.dsjava.DSDefines.MX_MONITOR;
import com.belrazo.binder.dsjava.DSDefines.MX_MOUSEINFO;
import com.belrazo.binder.dsjava.DSDefines.MouseInfo;
import com.belrazo.binder.dsjava.DSDefines.Size;
import com.belrazo.binder.websocket.MXProxyInfo;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the sink of both the capture provider and the transport controller, so every callback
 * works on the same fields; only the private constructor creates it, reached through
 * getDSEngineInst.
 */
public class DSEngineController implements DSCaptureProvider.DSCaptureProviderSink, IDSTpInstanceSink {
    private static final String tag = DSEngineController.class.getSimpleName();

    /**
     * The single engine, null until first requested and again after a release completes.
     */
    private static DSEngineController instance = null;

    /**
     * Notified from onDSCaptureStopped when a release that could not finish inside
     * releaseDSEngineInst completes later.
     */
    public interface IDSEngineReleaseSink {
        void OnDSEngineStopped();
    };

    /**
     * StartDS sets DS_STARTING and a successful OnDSTpStart sets DS_STARTED; JoinDS sets DS_JONING
     * and a successful OnDSTpJoin sets DS_JOINED; requestDSStop sets DS_STOPING; onDSProxyFailed
     * sets DS_PROXY_AUTH_FAILED; close, failure, stop and leave callbacks return to DS_NOT_INIT.
     */
    public enum DSEngineState {
        DS_NOT_INIT,
        DS_JOINED,
        DS_JONING,
        DS_STARTED,
        DS_STARTING,
        DS_STOPING,
        DS_PROXY_AUTH_FAILED ,
    }
    /**
     * Creates the engine lazily. While a release is pending it returns null: the nested
     * releaseDSEngineInst call sees releasing already set and returns false at once, so callers
     * must handle a null result.
     */
    public static DSEngineController getDSEngineInst() {
        if ( instance == null  ) {
            instance = new DSEngineController();
        }

        if ( instance.releasing ) {
            releaseDSEngineInst(null);
            return null;
        }

        return instance;
    }

    /**
     * Returns true when no engine is left. If tryRelease cannot stop sharing yet, the instance
     * stays in place with releasing set, the sink is kept and false is returned;
     * onDSCaptureStopped later clears the flag and calls this again. A second call made during
     * that wait returns false without replacing the kept sink.
     */
    public static boolean releaseDSEngineInst( IDSEngineReleaseSink sink ) {
        if ( instance != null ) {
            if ( instance.releasing ) {
                return false;
            }
            // Set before tryRelease so that getDSEngineInst and onDSKeScreenData see the release
            // while it is under way.
            instance.releasing = true;
            if ( !instance.tryRelease() ) {
                instance.releaseSink = sink;
                return false;
            }
            instance.releasing = false;
            instance = null;
        }
        return true;
    }

    private DSEngineController() {
        Log.d(tag, "DSEngineController");

        initFields();
    }

    /**
     * Puts the engine in its starting state. The 16 monitor slots match the cap of 16 that
     * OnDSTpSharingInfo applies.
     */
    private void initFields() {

        monitorCount = 0;
        monitors = new CMonitorData[16];
        cacheController = new CacheController();
        keyFrameController = new KeyFrameController();

        // initialize buffer for decompression
        cacheDataBuf = new byte[16384];
        // pixelBuf's 16384 entries bound the pixel count of one block: a 128x128 block fills it
        // exactly, and applyBlockUpdate rejects a 129x128 one (16512 pixels). The 16384 bytes of
        // cacheDataBuf likewise bound a cache payload in copyCacheData.
        pixelBuf = new int[16384];
        // screenBuf is passed together with pixelBuf to GetBlockMD5 for each block in
        // onDSKeScreenData.
        screenBuf = new byte[65536];

        mouseInfo = new DSDefines.MouseInfo();
        // No cursor has been reported yet, so refreshSharingInfo passes null to the sink until a
        // cursor update arrives.
        mxMouseInfo = null;

        releasing = false;
        pduIdCounter = 0;
        state = DSEngineState.DS_NOT_INIT;
    }


    public void setSink( IDSProviderSink sink) {
        mEngineSink = sink;
    }

    /*
     * DSEngine is singleton instance, need to release it and recreate it when start Desktop Sharing
     *
     * ReleaseMe means release DSTpInstance and other resources if have
     */
    private boolean tryRelease() {
        Log.w(tag, "releaseMe start");
        // Stopping comes first. Only after it succeeds are the capture instance, sink, transport
        // and controllers dropped, so a false return leaves every resource in place for the later
        // retry.
        if ( !stopDesktopShare() ) {
            // DSTpInstance is releasing, wait for release done and try again
            Log.w(tag, "releaseMe need wait to stop DS");
            return false;
        }

        DSCaptureProvider.destroyInst();

        mEngineSink = null;

        releaseTpController();

        // Once these are null, touchCacheBlocks and onDSKeScreenData return early if they run
        // after the release.
        cacheController = null;
        keyFrameController = null;
        monitors = null;
        dsConfig = null;
        return true;
    }

    private void releaseTpController() {
        // onDSProxyFailed also calls this. Because the field becomes null, a later StartDS or
        // JoinDS creates a new controller.
        if  (mpDSTpController!= null) {
            mpDSTpController.setSink(null);
            mpDSTpController.release();
            mpDSTpController = null;
        }
    }

    public boolean isInited() {
        return state != DSEngineState.DS_NOT_INIT;
    }

    public boolean isStarted() {
        return state == DSEngineState.DS_STARTED ;
    }

    /**
     * With no capture provider (on a viewer, or after stopCapture), capture counts as paused.
     */
    public boolean isCapturePaused() {
        if ( null == captureProvider )
            return true;
        return captureProvider.isCapturePaused();
    }


    /*
     * according to role of user (presenter or attendee)
     * used to inform server, desktop sharing is stopped or not
     */
    public boolean stopDesktopShare() {
        // State is reset before branching; for a presenter, requestDSStop then sets DS_STOPING,
        // and that is the state left afterwards. The result is false when capture (presenter) or
        // leaving (viewer) cannot finish now, and tryRelease treats that as a signal to wait.
        Log.w(tag, "stopDesktopShare ");

        boolean bRet = true;

        state = DSEngineState.DS_NOT_INIT;

        // Without a config nothing was started, so there is nothing to stop and true is returned.
        if ( null == this.dsConfig ) {
            return bRet;
        }

        if (this.dsConfig.IsPresenter) {
            requestDSStop();
            bRet = stopCapture();
        } else {
            bRet = leaveDS();
        }

        return bRet;
    }

    private void  requestDSStop() {
        Log.w(tag, "stopDS mState=" + state);

        // Keeps a second stop request from being sent while state is already DS_STOPING.
        if (state == DSEngineState.DS_STOPING ) {
            return;
        }

        if ( null != mpDSTpController) {
            mpDSTpController.DSStop();
        }

        state = DSEngineState.DS_STOPING;
    }


    public boolean isPresenter() {
        if ( dsConfig != null )
            return this.dsConfig.IsPresenter;
        return false;
    }

    /**
     * Replays each shared monitor's full buffer and the last cursor to a viewer's sink. Unlike the
     * transport callbacks, it calls the sink on the current thread. The loop is limited by both
     * the announced monitor count and the 16 slots.
     */
    public void refreshSharingInfo() {
        if ( sharingInfo == null || monitors == null ) return ;

        for (int i = 0; i < sharingInfo.Monitors.count && i < monitors.length; ++i) {
            final CMonitorData pMointor = monitors[i];
            if ( pMointor != null && mEngineSink != null && !dsConfig.IsPresenter ) {
                mEngineSink.OnMointorShared(pMointor.m_Monitor, pMointor.GetScreenDataAsInt());
                mEngineSink.OnMouseUpdate(mxMouseInfo);
            }
        }
    }

    /**
     * Restarts the current role through the proxy. dsConfig must already have been set by an
     * earlier StartDS or JoinDS; otherwise nothing happens.
     */
    public void setProxyInfo(MXProxyInfo proxyInfo) {
        if ( dsConfig == null || proxyInfo == null ) {
            Log.w(tag, "setProxyInfo DSConfig isn't set");
            return;
        }
        Log.d(tag, "setProxyInfo host=" + proxyInfo.proxyHost);

        if ( dsConfig.IsPresenter)
            StartDS(dsConfig, proxyInfo);
        else
            JoinDS(dsConfig, proxyInfo);
    }

    /**
     * Viewer entry point. It reuses any existing transport controller, initialises it with the
     * config and marks DS_JONING; OnOpened sends the join request once the transport reports that
     * it is open. It returns true in every case.
     */
    public boolean JoinDS( MX_DESKTOPSHARINGCONFIG dsConfig, final MXProxyInfo proxyInfo ) {
        Log.d(tag, "JoinDS dsConfig=" + dsConfig.toString());

        boolean bRet = true;
        this.dsConfig = dsConfig;
        if ( mpDSTpController == null ) {
            mpDSTpController = new DSTpController();
            mpDSTpController.setSink(this);
        }

        if ( null != mpDSTpController ) {
            mpDSTpController.DSTpInit(dsConfig, proxyInfo);
        }

        state = DSEngineState.DS_JONING;
        return bRet;
    }

    /**
     * Presenter entry point. It works like JoinDS but also creates the capture provider once, and
     * OnOpened later sends DSStart instead of a join. It returns true in every case.
     */
    public boolean StartDS( DSDefines.MX_DESKTOPSHARINGCONFIG dsConfig, MXProxyInfo proxyInfo) {
        Log.d(tag, "StartDS dsConfig=" + dsConfig.toString());

        boolean bRet = true;
        this.dsConfig = dsConfig;
        if ( mpDSTpController == null ) {
            mpDSTpController = new DSTpController();
            mpDSTpController.setSink(this);
        }

        if ( null != mpDSTpController) {
            mpDSTpController.DSTpInit(dsConfig, proxyInfo);
        }

        if(captureProvider == null) {
            captureProvider = DSCaptureProvider.createInst(this);
        }

        state = DSEngineState.DS_STARTING;
        return bRet;
    }

    /**
     * Returns the controller's DSTpLeave result, or true when there is no controller; false makes
     * stopDesktopShare and tryRelease report that the release must wait.
     */
    private boolean leaveDS() {
        Log.w(tag, "Leave DS ");

        boolean bRet = true;
        if ( null != mpDSTpController) {
            bRet = mpDSTpController.DSTpLeave();
        }

        return bRet;
    }

    public boolean SendCommand() {
        return false;
    }

    @Override
    public boolean OnOpened() {
        Log.w(tag, "OnOpened");

        // Returns false when the engine has no transport or no config. The posted runnable checks
        // both again, because a release may null them before the runnable runs on the UI thread.
        if ( null == mpDSTpController || this.dsConfig == null) {
            return false;
        }

        HandlerOnUIThread.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if ( mpDSTpController == null || dsConfig == null)
                    return;
                // The role decides the request: a presenter starts the share under DSId, and a
                // viewer joins it.
                if ( dsConfig.IsPresenter) {
                    mpDSTpController.DSStart(dsConfig.DSId);
                } else {
                    mpDSTpController.DSTpJoin(dsConfig.DSId);
                }
            }
        });
        return true;
    }

    @Override
    public boolean OnClosed(int err) {
        Log.w(tag, "OnClosed errCode=" + err);

        // Any close, whatever err is, resets state and reports OnDisconnected on the UI thread;
        // err is only logged.
        HandlerOnUIThread.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // clean state
                state = DSEngineState.DS_NOT_INIT;

                if (mEngineSink != null) {
                    mEngineSink.OnDisconnected();
                }
            }
        });

        return true;
    }

    @Override
    public boolean OnDSTpStart(int err) {

        Log.w(tag, "OnDSTpStart errCode=" + err);

        // A positive err is a failure, and zero or a negative err is a success. If no sink is set
        // when this arrives, nothing is posted and state stays DS_STARTING.
        if ( null != mEngineSink) {
            if ( err > 0 ) {
                HandlerOnUIThread.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        state = DSEngineState.DS_NOT_INIT;

                        if (mEngineSink != null) {
                            mEngineSink.OnDisconnected();
                        }
                    }
                });
            } else {

                HandlerOnUIThread.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        state = DSEngineState.DS_STARTED;

                        if (mEngineSink != null) {
                            mEngineSink.OnConnected();
                        }
                    }
                });
            }
        }

        return true;
    }

    @Override
    public boolean OnDSTpStop() {
        Log.w(tag, "OnDSTpStop" );

        // Stop completion resets state and informs the sink through onDSStopped rather than
        // OnDisconnected.
        HandlerOnUIThread.getInstance().post(new Runnable() {
            @Override
            public void run() {
                state = DSEngineState.DS_NOT_INIT;
                if ( null != mEngineSink) {
                    mEngineSink.onDSStopped();
                }
            }
        });
        return true;
    }

    @Override
    public boolean OnDSTpJoin(final int err ) {

        // err is split as in OnDSTpStart, but here the runnable is always posted and state is
        // always updated; the sink is checked only inside the runnable.
        HandlerOnUIThread.getInstance().post(new Runnable() {
            @Override
            public void run() {

                Log.w(tag, "OnDSTpJoin errCode=" + err + " mEngineSink=" + mEngineSink);

                if ( err > 0 ) {
                    state = DSEngineState.DS_NOT_INIT;

                    if (mEngineSink != null) {
                        mEngineSink.OnDisconnected();
                    }
                } else {
                    state = DSEngineState.DS_JOINED;

                    if (mEngineSink != null) {
                        mEngineSink.OnConnected();
                    }
                }
            }
        });
        return true;
    }

    @Override
    public boolean OnDSTpLeave() {
        Log.w(tag, "OnDSTpLeave" );

        // Only the state is reset; the sink is not told.
        HandlerOnUIThread.getInstance().post(new Runnable() {
            @Override
            public void run() {
                state = DSEngineState.DS_NOT_INIT;
            }
        });

        return true;
    }

    @Override
    public boolean OnDSTpSharingInfo(DSDefines.DSKE_DU_SHARINGINFO dsSharingInfo) {
        Log.w(tag, "OnDSTpSharingInfo dsSharingInfo=" + dsSharingInfo);

        // Each new sharing info replaces the monitor set. Old monitors are reported unshared,
        // monitorCount drops to 0 and the queued keyframe blocks are reset before the new list is
        // read.
        unshareAllMonitors();
        keyFrameController.Reset();

        sharingInfo = dsSharingInfo;

        // The loop stops at the smallest of the announced count, the 16 slots and the length of
        // the monitors array actually received; the break below also stops at 16.
        for (int i = 0; i < dsSharingInfo.Monitors.count && i < monitors.length && i < dsSharingInfo.Monitors.monitors.length; ++i) {
            CMonitorData monData = monitors[i];
            final CMonitorData pMointor;

            Log.e(tag, "OnDSTpSharingInfo i=" + i + " monInfo="+dsSharingInfo.Monitors.monitors[i].toString());

            // A CMonitorData already in a slot is updated in place rather than replaced.
            if ( monData == null) {
                monitors[i] = new CMonitorData(dsSharingInfo.Monitors.monitors[i]);
            } else {
                monitors[i].update(dsSharingInfo.Monitors.monitors[i]);
            }
            // monitorCount was reset to 0 and rises once per pass, so monitors[monitorCount] is
            // the slot just filled, monitors[i].
            pMointor = monitors[monitorCount];

            // Only a viewer's sink is told about shared monitors. The presenter also reaches this
            // method through onDSKeSharingInfo, and there the filled slots serve findMonitorById
            // in onDSKeScreenData.
            if ( null != mEngineSink && !dsConfig.IsPresenter) {
                HandlerOnUIThread.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        if ( null != mEngineSink) {
                            mEngineSink.OnMointorShared(pMointor.m_Monitor, pMointor.GetScreenDataAsInt());
                        }
                    }
                });
            }
            monitorCount++;

            if (monitorCount >= 16) break;
        }

        return true;
    }

    @Override
    public boolean OnDSTpCaches(Cache[] arrCaches, int cacheCounts) {
        // Only the first cacheCounts entries are stored. Blocks waiting on these caches are
        // applied later by OnDSTpRequestCaches or the next OnDSTpBlocks, not here.
        for (int i=0;i<cacheCounts;i++) {
            cacheController.AddCacheToHashMap(arrCaches[i]);;
        }

        return true;
    }

    @Override
    public boolean OnDSTpBlocks(Block[] arrBlocks, int blockCounts) {
        // Every block is queued in the keyframe controller. requestBlocks gets one entry per
        // distinct missing (cacheIndex, cachePduId) pair: for blocks A(3,7), B(3,7) and C(5,9),
        // where only (5,9) is cached, the request holds only A. blockCounts is the most that can
        // be missing.
        Block[] requestBlocks = new Block[blockCounts];
        int nIndexReq = 0;
        // 遍历当前到来的block信息，在cacheController中寻找，看里面是否已经缓存了
        for ( int i = 0; i < blockCounts; ++i) {
            Block aBlock = arrBlocks[i];
            keyFrameController.AttendeePushBlock(aBlock);

            if (cacheController.GetCacheByIndexAndPduIdFromMap(aBlock.cacheIndex,aBlock.cachePduId) == null) {
                boolean bAlreadyAdded = false;
                for ( int cI = 0; cI < nIndexReq; ++cI) {
                    Block aCacheRequest = requestBlocks[cI];
                    if (aCacheRequest.cachePduId == aBlock.cachePduId &&
                            aCacheRequest.cacheIndex == aBlock.cacheIndex) {
                        bAlreadyAdded = true;
                        break;
                    }
                }
                if (!bAlreadyAdded) {
                    requestBlocks[nIndexReq++] = aBlock;
                }
            }
        }

        // 如果cache中有需要的block缺失，则主动去请求
        if ( nIndexReq > 0 && null !=  mpDSTpController) {
            // A request goes out only when a transport exists. With no transport, control falls to
            // the else branch, and applyPendingBlocks then returns false because blocks still lack
            // caches.
            Log.w(tag, "OnDSTpBlocks miss blocks="+nIndexReq);

            // On success the blocks stay queued, and OnDSTpRequestCaches applies them when the
            // requested caches arrive.
            if (!mpDSTpController.DSTpRequestCaches(requestBlocks, nIndexReq)) {
                Log.e(tag, "OnDSTpBlocks failed to request missed blocks");
            }
        } else {
            // 如果缺失的block都在cacheController中有了，就开始绘图
            applyPendingBlocks();
        }

        // onDSKeScreenData also ends with this call.
        touchCacheBlocks();

        return true;
    }

    /**
     * Calls touchCacheByIndex with the cacheIndex of each block held by the keyframe controller.
     * It returns at once if tryRelease has nulled either controller.
     */
    private void touchCacheBlocks() {
        if ( keyFrameController == null || cacheController == null ) return ;

        // 每次block更新以后，都触摸一下当前已经转化为图片了的 block
        for ( int i = 0; i < keyFrameController.GetBlockCount(); ++i) {
            Block blk = keyFrameController.GetIndexedBlock(i);
            cacheController.touchCacheByIndex(blk.cacheIndex);
        }
    }

    /**
     * Works all-or-nothing. The first pass returns false, keeping every queued block, if any block
     * other than the empty (0,0) one still lacks its cache, so a later call can apply the whole
     * set. The second pass paints blocks into their monitors and grows updateRect; then the queue
     * is cleared and each monitor gets its changed area posted to the sink.
     */
    private boolean applyPendingBlocks() {
        // 检查bmp集合里是否都包含了block所需的图片
        for ( int i = 0; i < keyFrameController.GetBlockCount(); ++i) {
            Block pBlock = keyFrameController.GetIndexedBlock(i);
            if (pBlock != null &&
                    cacheController.GetCacheByIndexAndPduIdFromMap(pBlock.cacheIndex,pBlock.cachePduId) == null) {
                if (pBlock.cacheIndex == 0 && pBlock.cachePduId == 0) {
                    // 0,0 代表 是空
                } else {
                    Log.e(tag, "AttendeeCheckPendingKeyframe have pending request, block="+pBlock.toString());
                    return false;
                }
            }
        }

        // Starts empty. Rect.union adopts the other rectangle when this one is empty, so the
        // bounds stay right even when block 0 is skipped.
        Rect updateRect = new Rect(0,0,0,0);

        // 遍历所有block，把对应的图片贴在原有图片上
        for ( int i = 0; i < keyFrameController.GetBlockCount(); ++i) {
            Block pBlock = keyFrameController.GetIndexedBlock(i);
            // Blocks with a zero monitorId, cachePduId or cacheIndex are skipped, as are blocks
            // for monitors absent from the current sharing info; all of them are still cleared
            // below.
            if (pBlock.monitorId != 0 && pBlock.cachePduId != 0 && pBlock.cacheIndex != 0) {
                CMonitorData pMonitorData = findMonitorById(pBlock.monitorId);
                if ( pMonitorData  == null) {
                    Log.w(tag,"Not this monitor");
                    continue;
                }

                Cache pCache =  cacheController.GetCacheByIndexAndPduIdFromMap(pBlock.cacheIndex, pBlock.cachePduId);
                if (pCache != null) {
                    // The block's rectangle joins updateRect whether or not its cache is found or
                    // decoded.
                    if (applyBlockUpdate(pCache, pMonitorData, pBlock.rcBlock)) {

                    } else {
                        // 更新失败
                    }
                }

                // ScreenToMonitor works on a copy, so the queued block's rcBlock is not changed.
                Rect rc = new Rect(pBlock.rcBlock);
                pMonitorData.ScreenToMonitor(rc);

                if ( rc.left == 0 && rc.right == 0 && rc.top == 0 && rc.bottom == 0 ) {
                    Log.w(tag, "Empty update block RECT");
                }

                if (i == 0) {
                    updateRect = rc;
                } else {
                    updateRect.union(rc);
                }

            }
        }

        // 缓存的block用完了即清除
        keyFrameController.AttendeeCleanBlocks();


        // 通知前端更新图片
        if ((updateRect.right-updateRect.left) == 0 || (updateRect.bottom - updateRect.top)==0 ) {
            Log.w(tag, "update Rect is zero");
        } else {

            // Each monitor gets an update. updateRect is clipped to that monitor's rcMonitor,
            // mapped with MonitorToScreen, and posted together with the monitor's whole buffer,
            // which the runnable reads only when it runs.
            for (int i = 0; i < monitorCount; ++i) {
                // Each posted runnable needs its own Rect, so a new one is made for every monitor.
                final Rect screenRect = new Rect(updateRect);
                screenRect.intersect(monitors[i].m_Monitor.rcMonitor);
                monitors[i].MonitorToScreen(screenRect);

                final CMonitorData monData = monitors[i];

                Log.d(tag,"AttendeeCheckPendingKeyframe ready to update UI");
                HandlerOnUIThread.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        if (mEngineSink != null) {
                            mEngineSink.OnMointorUpdatedWithBuf(monData.m_Monitor, screenRect, monData.GetScreenDataAsInt());
                        } else {
                            Log.e(tag, "mEngineSink is NULL, fail to update UI");
                        }
                    }
                });
            }

        }

        return true;
    }

    /**
     * Only the first monitorCount slots are searched, so after unshareAllMonitors nothing is found
     * until new sharing info fills them again.
     */
    private CMonitorData findMonitorById(int monitor_id) {
        for ( int i = 0; i < monitorCount; ++i) {
            if ( monitors[i].m_Monitor.MonitorId == monitor_id ) {
                return monitors[i];
            }
        }

        return null;
    }

    /**
     * Posts OnMonitorUnshared for each live monitor, then marks every slot free by setting
     * monitorCount to 0; the CMonitorData objects stay in the array for reuse.
     */
    private void unshareAllMonitors() {
        for (int i = 0; i < monitorCount; ++i) {
            final CMonitorData monData = monitors[i];
            final MX_MONITOR mon = new MX_MONITOR(monData.m_Monitor);

            if ( mEngineSink != null ) {
                HandlerOnUIThread.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        if ( mEngineSink != null) {
                            mEngineSink.OnMonitorUnshared(mon);
                        }
                    }
                });
            }
        }

        monitorCount = 0;
    }

    /**
     * Decodes a type-10 cache into pixelBuf and hands the pixels to the monitor for pRect. Any
     * other type, a failed copy or decode, or an image over 16384 pixels returns false and leaves
     * the monitor untouched.
     */
    private boolean applyBlockUpdate(Cache pCache, CMonitorData pMonitorData, Rect pRect) {
        int[] pBmpBuf = null;

        // cache type 10 is JPEG
        if (pCache.cacheType1 == 10) {
            if (!copyCacheData(pCache)) {
                return false;
            }
            // Only the first dataSize1 bytes are decoded; the rest of cacheDataBuf may still hold
            // an older payload.
            Bitmap bmp = BitmapFactory.decodeByteArray(cacheDataBuf, 0, pCache.dataSize1);
            if (bmp == null) {
                Log.e(tag, "Failed to decode cache data");
                return false;
            }
            // The long product avoids int overflow for very large dimensions: 128x128 = 16384
            // passes, and 129x128 = 16512 fails.
            if ((long) bmp.getWidth() * bmp.getHeight() > pixelBuf.length) {
                Log.e(tag, "Decoded block is larger than pixel buffer");
                bmp.recycle();
                return false;
            }
            pBmpBuf = pixelBuf;
            // Rows are packed with a stride equal to the width, so UpdateBlockData receives
            // width*height contiguous pixels starting at index 0.
            bmp.getPixels(pBmpBuf, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());

            bmp.recycle();
        }  else {
            Log.w(tag, "The data isn't JPEG");
        }

        if (pBmpBuf == null || pMonitorData == null) {
            Log.e(tag, "pBmpBuf is null or pMonitorData is null");
            return false;
        }

        boolean bRet = pMonitorData.UpdateBlockData(pBmpBuf, pRect);
        if ( !bRet ) {
            Log.e(tag, "Update Mointor Dta Failed");
            return false;
        }


        return true;
    }

    /**
     * Copies the cache's first data entry into the shared cacheDataBuf, overwriting its earlier
     * contents. dataSize1 must lie in the range 0 to 16384. The copy can still throw
     * IndexOutOfBoundsException if the actual payload is larger, and that case is turned into
     * false.
     */
    private boolean copyCacheData(Cache pCache) {
        if (pCache.dataSize1 < 0 || pCache.dataSize1 > cacheDataBuf.length) {
            Log.e(tag, "Cache data size out of range: " + pCache.dataSize1);
            return false;
        }
        try {
            pCache.dsCache.getCacheData(0).getData().copyTo(cacheDataBuf, 0);
        } catch (IndexOutOfBoundsException e) {
            Log.e(tag, "Cache data exceeds buffer size");
            return false;
        }
        return true;
    }

    @Override
    public boolean OnDSTpRequestCaches(Block[] arrBlocks, int blockCounts) {
        // A single block at position 0 is the cursor request built in OnDSTpMouseInfo, so it
        // retries only the cursor; any other reply retries the queued blocks.
        if (blockCounts == 1 && arrBlocks[0].blockPostion == 0) {
            // Mouse cache come back;
            Log.w(tag, "Mouse cache come back");
            checkPendingMouseInfo();
            return true;
        }

        applyPendingBlocks();
        return true;
    }

    @Override
    public boolean OnDSTpMouseInfo( final DSDefines.MouseInfo pMouseInfo) {
        // There are three cases. Monitor 0 with cachePduId 0 hides the cursor. A new non-zero
        // cachePduId means a new cursor shape, shown from cache or requested. Anything else,
        // including cachePduId 0 on a non-zero monitor, is a move with the same shape.
        if (pMouseInfo.monitorId == 0 && pMouseInfo.cachePduId == 0) {

            if ( mEngineSink != null ) {
                // mxMouseInfo is cleared only when a sink exists.
                mxMouseInfo = null;
                HandlerOnUIThread.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        if (mEngineSink != null) {
                            mEngineSink.OnMouseUpdate(null);
                        }
                    }
                });
            }

            return true;
        } else if (mouseInfo.cachePduId != pMouseInfo.cachePduId && pMouseInfo.cachePduId != 0) {
            // new Cursor info , CRC32 changed
            mouseInfo = pMouseInfo;
            // A shape already cached is posted at once. Otherwise a one-block cache request goes
            // out and false is returned, and OnDSTpRequestCaches finishes the update when the
            // cache arrives.
            if ( !checkPendingMouseInfo() ) {
                Block[] requests = new Block[1];
                requests[0] = new Block();
                requests[0].blockIndex = 0;
                requests[0].blockPduId = 0;
                requests[0].blockPostion = 0;

                // fill in rcBlock
                int right = (int) (pMouseInfo.mousePoint.x + pMouseInfo.cursorSize.cx);
                int bottom = (int) (pMouseInfo.mousePoint.y + pMouseInfo.cursorSize.cy);
                final Rect rc = new Rect(pMouseInfo.mousePoint.x, pMouseInfo.mousePoint.y, right, bottom);
                requests[0].rcBlock = rc;

                requests[0].cachePduId = pMouseInfo.cachePduId;
                requests[0].cacheIndex = pMouseInfo.cacheIndex;

                DSTpController tpCtrl = mpDSTpController;
                if (tpCtrl != null) {
                    Log.w(tag, "OnDSTpMouseInfo reqyest cursor");
                    tpCtrl.DSTpRequestCaches(requests, 1);
                }
                return false;
            }

            return true;
        }

        // the same Mouse info
        mouseInfo = pMouseInfo;

        // update mouse shape
        final MX_MOUSEINFO mxMouseInfo =  new MX_MOUSEINFO();

        // A move sends only monitorId and mousePoint; the shape posted earlier by
        // checkPendingMouseInfo is not sent again.
        mxMouseInfo.monitorId = mouseInfo.monitorId;
        mxMouseInfo.mousePoint= mouseInfo.mousePoint;

        this.mxMouseInfo = mxMouseInfo;

        HandlerOnUIThread.getInstance().post( new Runnable() {
            @Override
            public void run() {
                if ( mEngineSink != null) {
                    mEngineSink.OnMouseUpdate(mxMouseInfo);
                }
            }
        });

        return true;
    }

    /**
     * Builds a full cursor update from mouseInfo and its cache, and returns false when that cache
     * is not held yet or cannot be copied. mxMouseInfo is stored and posted only if a sink exists,
     * but true is returned either way. nDataSize gives the valid length of pDataBits, which holds
     * the whole 16384-byte buffer.
     */
    boolean checkPendingMouseInfo() {
        Cache pCache = cacheController.GetCacheByIndexAndPduIdFromMap(mouseInfo.cacheIndex,mouseInfo.cachePduId);
        if (pCache != null) {
            final MX_MOUSEINFO mxMouseInfo =  new MX_MOUSEINFO();

            mxMouseInfo.monitorId = mouseInfo.monitorId;
            mxMouseInfo.mousePoint= mouseInfo.mousePoint;
            mxMouseInfo.cursorInfo.szSize = mouseInfo.cursorSize;
            mxMouseInfo.cursorInfo.ptHotSpot = mouseInfo.cursorHotSpot;
            mxMouseInfo.cursorInfo.nDataType = pCache.cacheType1;
            mxMouseInfo.cursorInfo.nDataSize = pCache.dataSize1;

            if (!copyCacheData(pCache)) {
                return false;
            }
            // pDataBits gets its own copy of cacheDataBuf, so later cache copies do not overwrite
            // the data this posted update points to.
            mxMouseInfo.cursorInfo.pDataBits = cacheDataBuf.clone();

            if ( mEngineSink != null ) {
                this.mxMouseInfo =  mxMouseInfo;;
                HandlerOnUIThread.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        if (mEngineSink != null) {
                            mEngineSink.OnMouseUpdate(mxMouseInfo);
                        }
                    }
                });
            }
            return true;
        } else {
            Log.e(tag, "AttendeeCheckPendingMouseInfo not found");
        }
        return false;
    }


    public void onViewChanged(View sharedView) {
        Log.w(tag, "onViewChanged sharedView=" + sharedView);
        // The capture provider exists only from StartDS until a successful stopCapture.
        if ( captureProvider != null )
            captureProvider.onViewChanged(sharedView);
        else
            startCapture(sharedView);
    }


    public boolean startCapture(View sharedView) {
        Log.w(tag, "startCapture");

        // Returns false before StartDS or after stopCapture, when no provider exists.
        if (captureProvider == null)
            return false;

        return captureProvider.startCapture(sharedView);
    }

    public boolean stopCapture() {
        Log.w(tag, "stopCapture");
        // 释放 DSCapture
        if (captureProvider != null) {
            // If the provider cannot stop yet, it is kept and false is returned, and tryRelease
            // then waits for onDSCaptureStopped. On success the sink is detached and the provider
            // dropped, so a later StartDS creates a new one.
            if ( !captureProvider.stopCapture() ){
                return false;
            }
            captureProvider.setSink(null);
            captureProvider = null;
        }
        return true;
    }

    public void pauseCapture() {
        Log.w(tag, "pauseCapture");
        if ( captureProvider!= null)
            captureProvider.setPauseFlag(true);
    }

    public void resumeCapture() {

        if ( captureProvider != null )
            captureProvider.setPauseFlag(false);
    }

    @Override
    public void onDSCaptureStopped() {
        Log.w(tag, "onDSCaptureStopped");
        // Finishes a deferred release on the UI thread.
        HandlerOnUIThread.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // Once this engine's release has finished, the instance may already be a newer
                // engine (a share started again), which is not this capture's to release.
                if ( instance != DSEngineController.this ) {
                    return;
                }
                // releasing is cleared first so the call below reaches tryRelease instead of
                // returning false; the release sink learns of the stop before that retry.
                instance.releasing = false;
                if ( null != releaseSink ) {
                    releaseSink.OnDSEngineStopped();
                }
                releaseDSEngineInst(null);
            }
        });
    }

    @Override
    public void onDSKeSharingInfo(DSDefines.DSKE_DU_SHARINGINFO sharingInfo) {
        Log.w(tag, "onDSKeSharingInfo sharingInfo=" + sharingInfo.toString());
        // Presenter side: the captured layout is applied locally, which fills the monitors that
        // onDSKeScreenData looks up, and is then passed to the transport controller.
        OnDSTpSharingInfo(sharingInfo);
        DSTpController tpCtrl = mpDSTpController;
        if ( tpCtrl != null ) {
            tpCtrl.DSSendSharingInfo(sharingInfo);
        }
    }

    @Override
    public void onDSKeScreenData(DSDefines.DSKE_DU_SCREENDATA screenData) {
        Log.w(tag, "onDSKeScreenData");

        // The controllers are copied to locals so that a tryRelease nulling the fields in the
        // middle of a frame cannot cause a NullPointerException here; the releasing checks end the
        // frame early instead.
        final CacheController fCacheCtrl = cacheController;
        final KeyFrameController fKeyframeCtrl = keyFrameController;
        final DSTpController fDSTpCtrl = mpDSTpController;
        if ( fCacheCtrl == null || fKeyframeCtrl == null || fDSTpCtrl == null )
            return ;

        // screenData.type holds the monitor id, rect its rectangle and rectCopy the changed area,
        // as used below.
        CMonitorData monData = findMonitorById(screenData.type);
        if ( monData == null )
            return ;

        if (!monData.UpdateScreenData(screenData)) {
            Log.e(tag, "onDSKeScreenData update screen data failed!");
            return;
        }

        // Block rectangles are clipped to this monitor's width and height.
        final int MonitorCX = monData.m_Monitor.rcMonitor.width();
        final int MonitorCY = monData.m_Monitor.rcMonitor.height();

        final ArrayList<Cache> cacheList = new ArrayList<Cache>();
        final ArrayList<Block> blockList = new ArrayList<Block>();

        Rect rectChanged = new Rect(screenData.rectCopy);
        // sharingInfo must already be set by onDSKeSharingInfo, and its szBlockSize fixes the
        // grid. Example: a changed area of (64,0,128,64) with 64x64 blocks becomes (64,0,192,128)
        // on a 1280x720 monitor, and the loops visit the four blocks starting at (64,0), (128,0),
        // (64,64) and (128,64).
        alignChangedRect(screenData.rect, sharingInfo.szBlockSize, rectChanged);

        for (int top = rectChanged.top; top < rectChanged.bottom; top += sharingInfo.szBlockSize.cy) {
            for (int left = rectChanged.left; left < rectChanged.right; left += sharingInfo.szBlockSize.cx) {
                if ( releasing ) {
                    Log.w(tag, "onDSKeScreenData engine is releasing, quit");
                    return ;
                }

                final Rect blkRect = computeBlockRect(MonitorCX,MonitorCY,top, left);

                // GetBlockMD5 is given pixelBuf. compressBlockToJpeg reads pixelBuf without
                // filling it, so it relies on this call having just run for the same block.
                byte[] md5 = fCacheCtrl.GetBlockMD5(monData, blkRect, screenBuf, pixelBuf);

                Cache aCache = fCacheCtrl.getMD5Cache(md5);
                // A missing cache ends the whole frame, and nothing gathered so far is sent.
                if ( aCache == null ) {
                    Log.e(tag, " onDSKeScreenData Can't find cache for MD5="+md5 + " blockRect="+blkRect.toString());
                    return ;
                }

                int blockPos = computeBlockIndex(monData.m_Monitor.MonitorId, blkRect, sharingInfo.szBlockSize);

                // A cachePduId of 0 marks a cache for new content. It gets a JPEG body, type 10
                // and a new pduId, and is queued for sending.
                if (aCache.cachePduId == 0) {
                    byte[] jpegBuf = compressBlockToJpeg(monData,blkRect, blockPos);
                    if ( jpegBuf != null) {
                        aCache.cacheType1 = 10;
                        aCache.cachePduId = nextPduId();
                        aCache.dataSize1 = jpegBuf.length;
                        aCache.buf1 = jpegBuf;
                    }
                    cacheList.add(aCache);
                }

                // A block is sent only when its grid position now shows a different cache from the
                // one the keyframe controller records; unchanged positions send nothing.
                if (!fKeyframeCtrl.isSameCacheInPosition(blockPos, aCache.cachePduId)) {
                    int blkPduId = nextPduId();
                    Block blk = fKeyframeCtrl.getScreenBlock(monData.m_Monitor.MonitorId,blkPduId,blockPos,blkRect,aCache.cacheIndex,aCache.cachePduId);
                    if ( blk == null) {
                        return ;
                    }

                    blockList.add(blk);
                }
            }
        }

        if ( releasing ) return ;;
        // Caches go out before the blocks that reference them. On the receiving path, OnDSTpBlocks
        // requests any cache a block names but the receiver does not hold.
        if (cacheList.size() > 0)
            fDSTpCtrl.DSSendCaches(cacheList);

        touchCacheBlocks();

        if (blockList.size() > 0)
            fDSTpCtrl.DSSendBlocks(blockList);
    }

    /**
     * Builds the block at (left, top), one szBlockSize across, clipped to the monitor size: with
     * 64x64 blocks on a 1280x720 monitor, the block at top 704 ends at 720, not 768.
     */
    private Rect computeBlockRect(int MonitorCX,int MonitorCY,int top, int left) {
        Rect blkRect = new Rect();
        blkRect.left = left;
        blkRect.top = top;
        blkRect.right = blkRect.left + (int)sharingInfo.szBlockSize.cx;
        blkRect.bottom = blkRect.top + (int)sharingInfo.szBlockSize.cy;
        if (blkRect.right > MonitorCX) {
            blkRect.right = MonitorCX;
        }
        if (blkRect.bottom > MonitorCY) {
            blkRect.bottom = MonitorCY;
        }

        return blkRect;
    }

    /**
     * Increments the counter and skips 0 on int wraparound, because 0 means no cache: a cache with
     * cachePduId 0 is treated as new, and (0,0) marks an empty block.
     */
    private int nextPduId() {
        pduIdCounter++;
        if (pduIdCounter == 0) {
            pduIdCounter = 1;
        }
        return pduIdCounter;
    }

    /**
     * Packs the 1-based column and row with the monitor id. For monitor 2, a 64x64 block at left
     * 128, top 64 gives x=3 and y=2, so 3 + 200 + 20000 = 20203. The results are distinct only
     * while x and y stay below 100.
     */
    int computeBlockIndex(int nMonitorId, Rect lpBlockRect, Size lpBlockSize ) {
        int y = lpBlockRect.top/(int)lpBlockSize.cy + 1;
        int x = lpBlockRect.left/(int)lpBlockSize.cx + 1;
        return (x + y * 100 + nMonitorId * 10000);
    }

    /**
     * Encodes the first width*height entries of pixelBuf as a JPEG at quality 75; an empty
     * rectangle yields null.
     */
    private byte[] compressBlockToJpeg(CMonitorData monData, Rect blockRect, int blockIndex) {
        byte[] jpegBuf = null ;
        if (blockRect.width() <=0 || blockRect.height() <=0) {
            return null;
        }

        Bitmap bmpJpeg = Bitmap.createBitmap(pixelBuf, blockRect.width(), blockRect.height(), Bitmap.Config.ARGB_8888);

        if (bmpJpeg == null) {
            Log.e(tag, "CompressBlockDataToJpeg fail to create Bitmap by buffer");
            return null;
        }
        // 16 KB is only the stream's starting capacity; it grows as the encoder writes more.
        ByteArrayOutputStream osJpeg = new ByteArrayOutputStream(1024 * 16);
        bmpJpeg.compress(Bitmap.CompressFormat.JPEG, 75, osJpeg);

        bmpJpeg.recycle();
        bmpJpeg = null;
        jpegBuf = osJpeg.toByteArray();

        return jpegBuf;
    }

    /**
     * Expands rcChanged outward to the block grid, then clips right and bottom to the monitor's
     * width and height. With a non-positive block size, only the clipping happens. right and
     * bottom always move one block further, even when already aligned: with 64-wide blocks, 128
     * becomes 192 before clipping. Always returns true.
     */
    boolean alignChangedRect(Rect rcMonitor, Size blockSize, Rect rcChanged ) {
        if (blockSize.cx > 0 && blockSize.cy > 0) {
            // left, top 对齐到最小对齐边界
            rcChanged.left = (int) ((rcChanged.left / blockSize.cx) * blockSize.cx);
            rcChanged.right = (int) (((rcChanged.right / blockSize.cx) + 1) * blockSize.cx);
            rcChanged.top = (int) ((rcChanged.top / blockSize.cy) * blockSize.cy);
            rcChanged.bottom = (int) (((rcChanged.bottom / blockSize.cy) + 1) * blockSize.cy);
        }

        final int MonitorCX = rcMonitor.width();
        final int MonitorCY = rcMonitor.height();

        if (rcChanged.right > MonitorCX) rcChanged.right = MonitorCX;
        if (rcChanged.bottom > MonitorCY) rcChanged.bottom = MonitorCY;

        return true;
    }


    @Override
    public void onDSProxyFailed() {
        // Drops the transport and records the failure for isProxyAuthError. The sink is called on
        // the caller's thread rather than posted, and the state lasts until stopDesktopShare,
        // StartDS or JoinDS sets another.
        releaseTpController();
        state = DSEngineState.DS_PROXY_AUTH_FAILED;
        if (mEngineSink != null) {
            mEngineSink.OnProxyFailed();
        }
    }

    public boolean isProxyAuthError() {
        return state == DSEngineState.DS_PROXY_AUTH_FAILED;
    }

    public void setIgnoredViews(List<String> viewClasses) {
        if ( captureProvider != null )
            captureProvider.setIgnoredViews(viewClasses);
    }

    /**
     * Most calls arrive from runnables posted to HandlerOnUIThread. The exceptions are
     * OnProxyFailed and the calls in refreshSharingInfo, which run on the caller's thread.
     */
    public interface IDSProviderSink {
        public void onDSStopped();
        public void OnConnected();
        public void OnDisconnected();
        public void OnProxyFailed();

        public void OnMouseUpdate(MX_MOUSEINFO mouseInfo);

        public void OnMointorShared(MX_MONITOR mnt, int[] buffer);

        public void OnMointorUpdatedWithBuf(MX_MONITOR mnt, Rect monRect, int[] buffer);
        public void OnMonitorUnshared(MX_MONITOR mnt);
    }

    /**
     * Set by setSink and cleared by tryRelease; posted runnables check it again because it may
     * change before they run.
     */
    private IDSProviderSink mEngineSink;

    /**
     * Its IsPresenter selects every presenter or viewer branch; null before StartDS or JoinDS and
     * after a release.
     */
    private MX_DESKTOPSHARINGCONFIG dsConfig;
    private DSEngineState state ;

    private CacheController cacheController;
    private KeyFrameController keyFrameController;

    /**
     * True from releaseDSEngineInst until the release completes. While it is set, getDSEngineInst
     * returns null and onDSKeScreenData stops.
     */
    private boolean releasing;

    /**
     * Scratch buffers reused for every block and cache; each use overwrites whatever the previous
     * use left.
     */
    private byte[] cacheDataBuf;
    private int[] pixelBuf;
    private byte[] screenBuf;

    /**
     * Latest monitor layout from either side; its szBlockSize drives the presenter's block grid.
     */
    private DSDefines.DSKE_DU_SHARINGINFO sharingInfo;
    /**
     * Last cursor report; its cachePduId is compared with each new report to detect a change of
     * shape.
     */
    private MouseInfo mouseInfo;
    /**
     * Last cursor update given to the sink, which refreshSharingInfo sends again.
     */
    private MX_MOUSEINFO mxMouseInfo;

    /**
     * Number of live entries at the front of monitors, from 0 to 16.
     */
    private int monitorCount;
    private CMonitorData[] monitors;

    private DSTpController mpDSTpController;
    private DSCaptureProvider captureProvider;

    /**
     * Source of the pduIds given to new caches and blocks; nextPduId keeps it from returning 0.
     */
    private int pduIdCounter;
    private IDSEngineReleaseSink releaseSink;

}
