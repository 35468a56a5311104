package com.belrazo.meetsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A join before MxSession.initialize. initialize is sticky for the life of the classes, so this runs
 * in a sandbox of its own: a Config that differs from the other tests' (an extra instrumented
 * package) makes Robolectric load the SDK classes afresh.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.belrazo.meetsdk.fresh")
public class SessionUninitializedTest {

    /** Every join throws until initialize is called. */
    @Test
    public void joinBeforeInitializeThrows() {
        SessionTestBase.Result<MxSession> r = new SessionTestBase.Result<>();
        SessionTestBase.Events e = new SessionTestBase.Events();
        Exception ex = assertThrows(Exception.class,
                () -> MxSession.joinSessionWithUniqueId("", "c", "s", "o", "u", "localhost", e, r));
        assertEquals("MxSession.Initialize must be called firstly", ex.getMessage());
        assertThrows(Exception.class, () -> MxSession.joinSessionWithAccessToken("", "t", "localhost", e, r));
        assertThrows(Exception.class, () -> MxSession.joinSessionAsAnonymousUser("1", "localhost", e, r));
    }
}
