package com.belrazo.binder.dsjava;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

/**
 * Data structures shared by the desktop-sharing engine, its capture provider and its transport:
 * configuration, monitors, cursor and mouse data, screen blocks, caches and sharing info. The
 * constructors taking a {@link Dsdef} message convert from the wire form.
 */
public class DSDefines {

    /**
     * A width and height in pixels.
     */
    public static class Size {
        public long cx;
        public long cy;

        public Size() {
        }

        public Size(long cx, long cy) {
            this.cx = cx;
            this.cy = cy;
        }

        @Override
        public String toString() {
            return "Size{cx=" + cx + ", cy=" + cy + "}";
        }
    }

    /**
     * Where and as whom to connect: the websocket URL, the session id, the Authorization token and
     * the Cookie value that names the roster.
     */
    public static class MX_DESKTOPSHARINGCONFIG {
        public String ServerAddr;
        public int Port;
        public String DSId;
        public String Token;
        public String RosterId;
        public boolean IsPresenter;

        @Override
        public String toString() {
            return "MX_DESKTOPSHARINGCONFIG{ServerAddr=" + ServerAddr + ", Port=" + Port + ", DSId=" + DSId
                    + ", RosterId=" + RosterId + ", IsPresenter=" + IsPresenter + "}";
        }
    }

    /**
     * One shared monitor; rcMonitor is its place on the whole shared desktop.
     */
    public static class MX_MONITOR {
        public int MonitorId;
        public int DeviceId;
        public String MonitorName;
        public String DeviceName;
        public int bitsPixel;
        public int backgroundColor;
        public Rect rcMonitor = new Rect();

        public MX_MONITOR() {
        }

        public MX_MONITOR(MX_MONITOR other) {
            MonitorId = other.MonitorId;
            DeviceId = other.DeviceId;
            MonitorName = other.MonitorName;
            DeviceName = other.DeviceName;
            bitsPixel = other.bitsPixel;
            backgroundColor = other.backgroundColor;
            rcMonitor = other.rcMonitor != null ? new Rect(other.rcMonitor) : new Rect();
        }

        @Override
        public String toString() {
            return "MX_MONITOR{MonitorId=" + MonitorId + ", MonitorName=" + MonitorName + ", DeviceId=" + DeviceId
                    + ", bitsPixel=" + bitsPixel + ", rcMonitor=" + rcMonitor + "}";
        }
    }

    /**
     * Cursor shape: its size, hot spot and encoded image bytes (nDataSize of pDataBits are valid).
     */
    public static class MX_CURSORINFO {
        public Size szSize = new Size();
        public Point ptHotSpot = new Point();
        public int nDataType;
        public int nDataSize;
        public byte[] pDataBits;
    }

    /**
     * Cursor position on a monitor and its shape, as handed to the UI.
     */
    public static class MX_MOUSEINFO {
        public int monitorId;
        public Point mousePoint;
        public MX_CURSORINFO cursorInfo = new MX_CURSORINFO();
    }

    /**
     * Mouse info as received: the cursor image is the cache (cacheIndex, cachePduId).
     */
    public static class MouseInfo {
        public int monitorId;
        public int cacheIndex;
        public int cachePduId;
        public Point mousePoint = new Point();
        public Point cursorHotSpot = new Point();
        public Size cursorSize = new Size();

        public MouseInfo() {
        }

        public MouseInfo(Dsdef.DsMouseInfo m) {
            monitorId = m.getMonitorId();
            cacheIndex = m.getCacheIndex();
            cachePduId = m.getCachePduId();
            mousePoint = new Point(m.getX(), m.getY());
            cursorHotSpot = new Point(m.getHotspotX(), m.getHotspotY());
            cursorSize = new Size(m.getCursorWidth(), m.getCursorHeight());
        }
    }

    /**
     * One screen tile: its position key, its rectangle on the monitor and the cache holding its
     * image.
     */
    public static class Block {
        public int blockIndex;
        public int blockPduId;
        public int blockPostion;
        public int cacheIndex;
        public int cachePduId;
        public int monitorId;
        public Rect rcBlock = new Rect();

        public Block() {
        }

        public Block(Dsdef.DsBlock b) {
            blockIndex = b.getIndex();
            blockPduId = b.getPduId();
            blockPostion = b.getPosition();
            cacheIndex = b.getCacheIndex();
            cachePduId = b.getCachePduId();
            monitorId = b.getMonitorId();
            Dsdef.DsRect r = b.getRect();
            rcBlock = new Rect(r.getX(), r.getY(), r.getX() + r.getWidth(), r.getY() + r.getHeight());
        }

        @Override
        public String toString() {
            return "Block{index=" + blockIndex + ", pduId=" + blockPduId + ", position=" + blockPostion
                    + ", cacheIndex=" + cacheIndex + ", cachePduId=" + cachePduId + ", monitorId=" + monitorId
                    + ", rcBlock=" + rcBlock + "}";
        }
    }

    /**
     * An encoded tile image. A cachePduId of 0 means it holds no encoded data yet. time is the
     * last use, for eviction.
     */
    public static class Cache {
        public int cacheIndex;
        public int cachePduId;
        public int cacheType1;
        public int dataSize1;
        public byte[] buf1;
        public byte[] md5;
        public long time;
        public Dsdef.DsCache dsCache;

        public Cache() {
            touch();
        }

        public Cache(Dsdef.DsCache c) {
            cacheIndex = c.getIndex();
            cachePduId = c.getPduId();
            if (c.getCacheDataCount() > 0) {
                Dsdef.DsCacheData data = c.getCacheData(0);
                cacheType1 = data.getType().getNumber();
                dataSize1 = data.getDataSize();
            }
            dsCache = c;
            touch();
        }

        public void touch() {
            time = System.currentTimeMillis();
        }

        /**
         * Empties the entry for a new image: no data and pdu id 0, so it is encoded again.
         */
        public void makeResuable() {
            cachePduId = 0;
            cacheType1 = 0;
            dataSize1 = 0;
            buf1 = null;
            md5 = null;
            dsCache = null;
        }
    }

    /**
     * The shared monitors: count entries of monitors are valid.
     */
    public static class MonitorList {
        public int count;
        public MX_MONITOR[] monitors = new MX_MONITOR[16];
    }

    /**
     * What is shared: capture mode, tile size, the union of the shared monitors and the monitors.
     */
    public static class DSKE_DU_SHARINGINFO {
        public int captureMode;
        public Size szBlockSize = new Size();
        public boolean isDesktopSharing;
        public Rect rcAllSharedMonitors = new Rect();
        public MonitorList Monitors = new MonitorList();

        public void SetDSInfo(Dsdef.DsSharingInfo si) {
            captureMode = si.getCaptureMode();
            isDesktopSharing = si.getIsDesktopSharing() != 0;
            rcAllSharedMonitors = toRect(si.getRect());
            int n = Math.min(si.getMonitorsCount(), Monitors.monitors.length);
            for (int i = 0; i < n; i++) {
                Dsdef.DsMonitor m = si.getMonitors(i);
                MX_MONITOR mon = new MX_MONITOR();
                mon.MonitorId = m.getMonitorId();
                mon.MonitorName = m.getMonitorName();
                mon.bitsPixel = m.getBitsPixel();
                mon.backgroundColor = m.getBackgroundColor();
                mon.rcMonitor = toRect(m.getRect());
                Monitors.monitors[i] = mon;
            }
            Monitors.count = n;
        }

        private static Rect toRect(Dsdef.DsRect r) {
            return new Rect(r.getX(), r.getY(), r.getX() + r.getWidth(), r.getY() + r.getHeight());
        }

        @Override
        public String toString() {
            return "DSKE_DU_SHARINGINFO{captureMode=" + captureMode + ", szBlockSize=" + szBlockSize
                    + ", isDesktopSharing=" + isDesktopSharing + ", rcAllSharedMonitors=" + rcAllSharedMonitors
                    + ", monitors=" + Monitors.count + "}";
        }
    }

    /**
     * One captured frame: the monitor id (type), the monitor rectangle, the changed rectangle and
     * the bitmap.
     */
    public static class DSKE_DU_SCREENDATA {
        public int type;
        public Rect rect = new Rect();
        public Rect rectCopy;
        public int bitsPerPixel;
        public int dataSize;
        public Bitmap bitmap;
    }
}
