package com.belrazo.meetsdk.screenshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.dsjava.DSDefines;
import com.belrazo.binder.dsjava.DSTpController;
import com.belrazo.binder.dsjava.IDSTpInstanceSink;
import com.belrazo.meetsdk.ScreenShareProvider;
import com.belrazo.meetsdk.SessionTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Screen share as presenter and as attendee, over the desktop-sharing server stand-in.
 */
public class ScreenShareTest extends SessionTestBase {

    private final List<String> stops = new CopyOnWriteArrayList<>();
    private final ScreenShareProvider.OnScreenShareEventListener stopListener = p -> stops.add("stopped");

    /** As presenter: alice presents her activity; another participant gets its screen from the DS server; quit and force-end end it. */
    @Test
    public void presenterSharesActivityScreen() throws Exception {
        hostSession();
        Robolectric.buildActivity(Activity.class).setup();
        Peer bob = new Peer("bob", session.getSessionId());
        try {
            Result<ScreenShareProvider> started = new Result<>();
            session.startScreenShare(stopListener, started);
            await("start", () -> started.done);
            ScreenShareProvider provider = started.get();
            assertTrue(bob.sdk.getPropertyBoolValue(bob.boardId, "", "desktop_share_is_in_progress"));

            // The capture timer ticks on the main looper; the frame goes out from the capture thread.
            DsClient watcher = DsClient.attendee(bob);
            awaitTicking("sharing info and blocks", () -> watcher.sharingInfo != null && !watcher.blocks.isEmpty());
            DisplayMetrics screen = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
            assertEquals(1, watcher.sharingInfo.Monitors.count);
            Rect monitor = watcher.sharingInfo.Monitors.monitors[0].rcMonitor;
            assertEquals(new Rect(0, 0, screen.widthPixels, screen.heightPixels), monitor);
            Rect covered = new Rect();
            for (DSDefines.Block block : watcher.blocks) covered.union(block.rcBlock);
            assertEquals(monitor, covered);
            // The blocks' caches are held by the server, as JPEG tiles.
            watcher.requestCaches();
            await("caches", () -> !watcher.caches.isEmpty());
            DSDefines.Cache cache = watcher.caches.get(0);
            assertEquals(10, cache.cacheType1);
            assertNotNull(BitmapFactory.decodeByteArray(cache.dsCache.getCacheData(0).getData().toByteArray(), 0, cache.dataSize1));

            Result<Void> quit = new Result<>();
            provider.quitShare(quit);
            await("quit", () -> quit.done && watcher.stopped);
            quit.get();
            assertFalse(bob.sdk.getPropertyBoolValue(bob.boardId, "", "desktop_share_is_in_progress"));
            watcher.close();
            // No DS connection outlives its share.
            await("connections closed", () -> dsClientThreads() == 0);

            Result<ScreenShareProvider> again = new Result<>();
            session.startScreenShare(stopListener, again);
            await("second start", () -> again.done);
            Result<Void> ended = new Result<>();
            again.get().forceEndShare(ended);
            await("force end", () -> ended.done);
            ended.get();
            assertFalse(bob.sdk.getPropertyBoolValue(bob.boardId, "", "desktop_share_is_in_progress"));
            await("connection closed", () -> dsClientThreads() == 0);
        } finally {
            bob.leave();
        }
    }

    /** As attendee: bob presents; alice joins his share and its fragment draws his screen; his stop ends hers. */
    @Test
    public void attendeeSeesPresentersScreen() throws Exception {
        hostSession();
        Peer bob = new Peer("bob", session.getSessionId());
        DsClient presenter = DsClient.presenting(bob);
        try {
            presenter.sendTile(Color.RED);

            Result<ScreenShareProvider> joined = new Result<>();
            session.joinScreenShare(stopListener, joined);
            await("join", () -> joined.done);
            ScreenShareProvider provider = joined.get();

            FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            activity.getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, provider.createScreenShareFragment()).commitNow();
            View root = activity.getWindow().getDecorView();
            await("bob's screen drawn", () -> find(root, MXDSMonitorView.class) != null
                    && Color.red(shownPixel(find(root, MXDSMonitorView.class), 10, 10)) > 200);
            MXDSMonitorView monitorView = find(root, MXDSMonitorView.class);
            assertEquals(new Rect(0, 0, 256, 128), monitorView.getMonitorRect());
            int tile = shownPixel(monitorView, 63, 63);
            assertTrue(Color.red(tile) > 200 && Color.green(tile) < 60 && Color.blue(tile) < 60);
            // Outside the tile the screen is still blank.
            assertTrue(Color.red(shownPixel(monitorView, 100, 10)) < 200);

            // Bob ends his share: alice is told and her share component ends.
            presenter.stop(bob);
            await("alice told", () -> stops.contains("stopped"));
            assertNull(provider.createScreenShareFragment());
        } finally {
            presenter.close();
            bob.leave();
        }
    }

    /**
     * Joining needs a share in progress (515); starting while another participant presents is
     * refused (514); the host joined as attendee force-ends the presenter's share; an ended share
     * refuses quit (260) and gives no fragment.
     */
    @Test
    public void screenShareRules() throws Exception {
        hostSession();
        Result<ScreenShareProvider> nothingToJoin = new Result<>();
        session.joinScreenShare(stopListener, nothingToJoin);
        idle();
        assertEquals(515, nothingToJoin.errorCode());

        Peer bob = new Peer("bob", session.getSessionId());
        DsClient presenter = DsClient.presenting(bob);
        try {
            Result<ScreenShareProvider> second = new Result<>();
            session.startScreenShare(stopListener, second);
            await("start refused", () -> second.done);
            assertEquals(514, second.errorCode());

            Result<ScreenShareProvider> joined = new Result<>();
            session.joinScreenShare(stopListener, joined);
            await("join", () -> joined.done);
            ScreenShareProvider provider = joined.get();
            Result<Void> ended = new Result<>();
            provider.forceEndShare(ended);
            await("force end", () -> ended.done);
            ended.get();
            assertFalse(bob.sdk.getPropertyBoolValue(bob.boardId, "", "desktop_share_is_in_progress"));

            Result<Void> quitAgain = new Result<>();
            provider.quitShare(quitAgain);
            assertEquals(260, quitAgain.errorCode());
            assertNull(provider.createScreenShareFragment());
        } finally {
            presenter.close();
            bob.leave();
        }
    }

    /** The pixel a monitor view draws at (x, y) of the shared monitor. */
    static int shownPixel(MXDSMonitorView view, int x, int y) {
        try {
            Field buffer = MXDSMonitorView.class.getDeclaredField("screenBuffer");
            buffer.setAccessible(true);
            return ((int[]) buffer.get(view))[y * view.getMonitorRect().width() + x];
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Client connections to the DS server still open in this process. */
    static int dsClientThreads() {
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("WebSocketConnectReadThread")) n++;
        }
        return n;
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------------

    /** Idles the main looper until the condition holds, for at most 10 s. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(10);
        }
    }

    /** As await, moving the main looper's clock on so its timers (the capture timer) fire. */
    static void awaitTicking(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    /**
     * Another participant's connection to the DS server, through the project's own transport
     * (DSTpController): records what the server sends it.
     */
    static class DsClient implements IDSTpInstanceSink {
        final DSTpController tp = new DSTpController();
        final DSDefines.MX_DESKTOPSHARINGCONFIG config = new DSDefines.MX_DESKTOPSHARINGCONFIG();
        volatile boolean opened;
        volatile int startError = -1;
        volatile boolean stopped;
        volatile DSDefines.DSKE_DU_SHARINGINFO sharingInfo;
        final List<DSDefines.Block> blocks = new CopyOnWriteArrayList<>();
        final List<DSDefines.Cache> caches = new CopyOnWriteArrayList<>();

        /** Connects with the board's DS settings, as the peer. */
        DsClient(Peer peer, boolean presenter) throws InterruptedException {
            String ip = peer.sdk.getPropertyStringValue(peer.boardId, "", "desktop_share_conf_ip");
            config.Port = (int) peer.sdk.getPropertyLongValue(peer.boardId, "", "desktop_share_conf_port");
            config.ServerAddr = "wss://" + ip + ":" + config.Port + "/ds";
            config.DSId = peer.sdk.getPropertyStringValue(peer.boardId, "", "desktop_share_id");
            config.Token = "MDS " + peer.sdk.getPropertyStringValue(peer.boardId, "", "desktop_share_conf_id")
                    + ":" + peer.sdk.getPropertyStringValue(peer.boardId, "", "desktop_share_conf_token");
            config.RosterId = "sessionid=" + peer.sdk.getUserId();
            config.IsPresenter = presenter;
            tp.setSink(this);
            tp.DSTpInit(config, null);
            await("DS connection", () -> opened);
        }

        /** Starts bob's desktop share on the board and on the DS server, as his app would. */
        static DsClient presenting(Peer peer) throws InterruptedException {
            String roster = peer.sdk.getPropertyStringValue(peer.boardId, "", "myself_roster");
            peer.board("SET_PRESENTER", "roster_id", roster);
            String pageId = peer.board("START_DESKTOP_SHARING").getDatas().stringValueWithKey("page_id");
            peer.board("SWITCH_PAGE", "page_id", pageId);
            peer.board("SET_DESKTOP_SHARING_STATE", "page_id", pageId, "state", 10L);
            DsClient client = new DsClient(peer, true);
            client.tp.DSStart(client.config.DSId);
            await("DS start", () -> client.startError == 0);
            return client;
        }

        /** Shares a 256x128 monitor whose top-left 64x64 tile has the given colour. */
        void sendTile(int color) {
            DSDefines.DSKE_DU_SHARINGINFO info = new DSDefines.DSKE_DU_SHARINGINFO();
            info.captureMode = 2;
            info.isDesktopSharing = true;
            info.rcAllSharedMonitors = new Rect(0, 0, 256, 128);
            DSDefines.MX_MONITOR monitor = new DSDefines.MX_MONITOR();
            monitor.MonitorId = 1;
            monitor.MonitorName = "bob";
            monitor.bitsPixel = 32;
            monitor.rcMonitor = new Rect(info.rcAllSharedMonitors);
            info.Monitors.count = 1;
            info.Monitors.monitors[0] = monitor;
            tp.DSSendSharingInfo(info);

            Bitmap tile = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            tile.eraseColor(color);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            tile.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            DSDefines.Cache cache = new DSDefines.Cache();
            cache.cacheIndex = 1;
            cache.cachePduId = 1;
            cache.cacheType1 = 10;
            cache.buf1 = jpeg.toByteArray();
            cache.dataSize1 = cache.buf1.length;
            tp.DSSendCaches(new ArrayList<>(Collections.singletonList(cache)));

            DSDefines.Block block = new DSDefines.Block();
            block.blockIndex = 1;
            block.blockPduId = 2;
            block.blockPostion = 10101;
            block.cacheIndex = 1;
            block.cachePduId = 1;
            block.monitorId = 1;
            block.rcBlock = new Rect(0, 0, 64, 64);
            tp.DSSendBlocks(new ArrayList<>(Collections.singletonList(block)));
        }

        /** Bob ends his share, on the DS server and on the board. */
        void stop(Peer peer) {
            tp.DSStop();
            peer.board("SET_DESKTOP_SHARING_STATE", "page_id", config.DSId, "state", 0L);
            peer.board("STOP_PAGE_SHARING");
        }

        static DsClient attendee(Peer peer) throws InterruptedException {
            DsClient client = new DsClient(peer, false);
            client.tp.DSTpJoin(client.config.DSId);
            return client;
        }

        void requestCaches() {
            DSDefines.Block[] wanted = blocks.toArray(new DSDefines.Block[0]);
            tp.DSTpRequestCaches(wanted, wanted.length);
        }

        void close() {
            tp.release();
        }

        @Override public boolean OnOpened() { opened = true; return true; }
        @Override public boolean OnClosed(int err) { return true; }
        @Override public boolean OnDSTpStart(int err) { startError = err; return true; }
        @Override public boolean OnDSTpStop() { stopped = true; return true; }
        @Override public boolean OnDSTpJoin(int err) { return true; }
        @Override public boolean OnDSTpLeave() { return true; }
        @Override public boolean OnDSTpSharingInfo(DSDefines.DSKE_DU_SHARINGINFO info) { sharingInfo = info; return true; }
        @Override public boolean OnDSTpCaches(DSDefines.Cache[] c, int n) { for (int i = 0; i < n; i++) caches.add(c[i]); return true; }
        @Override public boolean OnDSTpBlocks(DSDefines.Block[] b, int n) { for (int i = 0; i < n; i++) blocks.add(b[i]); return true; }
        @Override public boolean OnDSTpRequestCaches(DSDefines.Block[] b, int n) { return true; }
        @Override public boolean OnDSTpMouseInfo(DSDefines.MouseInfo m) { return true; }
        @Override public void onDSProxyFailed() { }
    }
}
