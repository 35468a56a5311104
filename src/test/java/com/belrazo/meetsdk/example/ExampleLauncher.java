package com.belrazo.meetsdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belrazo.meetsdk.MxSession;
import com.belrazo.meetsdk.SessionTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Runs the example app under Robolectric, the Android host here: starts {@link ExampleActivity},
 * lets a second participant (another client of the core stand-in) join, write and leave, then
 * closes the app, which quits the session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ExampleLauncher {

    @Test
    public void run() {
        ActivityController<ExampleActivity> app = Robolectric.buildActivity(ExampleActivity.class).setup();
        idle();
        MxSession session = app.get().getSession();
        if (session != null) {
            System.out.println("[launcher] bob joins session " + session.getSessionId() + " and writes");
            SessionTestBase.Peer bob = new SessionTestBase.Peer("bob", session.getSessionId());
            idle();
            bob.board("CREATE_COMMENT", "text", "Hello from bob");
            idle();
            System.out.println("[launcher] bob leaves");
            bob.leave();
            idle();
        }
        System.out.println("[launcher] the app closes");
        app.pause().stop().destroy();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
