package com.belrazo.meetsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.belrazo.meetsdk.internal.MxLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The SDK before MxSession.initialize. initialize is sticky for the life of the classes, so this runs
 * in a sandbox of its own: a Config that differs from the other tests' (an extra instrumented
 * package) makes Robolectric load the SDK classes afresh.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.belrazo.meetsdk.fresh")
public class SessionUninitializedTest {

    /**
     * A first initialize off the main thread gets the SDK's own refusal; every join throws until
     * initialize is called, which then works on the main thread. The first log line carries the
     * manager's tag.
     */
    @Test
    public void joinBeforeInitializeThrows() throws Exception {
        List<String> log = new ArrayList<>();
        MxSession.setLoggerListener((level, tag, msg) -> log.add(level + "|" + tag + "|" + msg));
        AtomicReference<Throwable> thrown = new AtomicReference<>();
        Thread worker = new Thread(() -> {
            try {
                MxSession.initialize(RuntimeEnvironment.getApplication());
            } catch (Throwable t) {
                thrown.set(t);
            }
        });
        worker.start();
        worker.join();
        assertEquals("The API must be called in Main Thread!", thrown.get().getMessage());
        assertTrue(log.toString(), log.contains(MxLogger.LogLevel.WARN + "|MxSessionManager|MxSessionManager"));

        SessionTestBase.Result<MxSession> r = new SessionTestBase.Result<>();
        SessionTestBase.Events e = new SessionTestBase.Events();
        Exception ex = assertThrows(Exception.class,
                () -> MxSession.joinSessionWithUniqueId("", "c", "s", "o", "u", "localhost", e, r));
        assertEquals("MxSession.Initialize must be called firstly", ex.getMessage());
        assertThrows(Exception.class, () -> MxSession.joinSessionWithAccessToken("", "t", "localhost", e, r));
        assertThrows(Exception.class, () -> MxSession.joinSessionAsAnonymousUser("1", "localhost", e, r));
        MxSession.initialize(RuntimeEnvironment.getApplication());
        MxSession.setLoggerListener(null);
    }
}
