/*
 * Robolectric tests of the periodic check that MainActivity runs after login. Each test installs
 * the CN package and serves two generated files for route ab-cn. nextPoll then advances the main
 * looper so that a scheduled check comes due and its result settles. The tests cover three cases:
 * a raised version turning a Launch card into Update, a failed check leaving its error on screen
 * with the buttons usable, and a session too short to keep, which logs in again.
 */
package my.id.amethyst.proxionline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PollTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before public void setUp() throws Exception {
        Harness.setUp();
        Harness.installApp("com.tencent.mf.uam");
        Harness.serve("ab-cn", "ab-pak", Harness.bytes(5000, 1), "ab-sig", Harness.bytes(300, 2));
        controller = Harness.launch();
        activity = controller.get();
    }

    void nextPoll() {
        // Advances 46 seconds of main-looper time. The tests rely on a check falling due within
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46));
        Harness.settle(activity);
    }

    @Test public void pollTurnsImportedCardToUpdateWhenTheServiceRaisesAVersion() throws Exception {
        Harness.login(activity, "AB", 3600, "ab-cn", "ab-gl");
        Harness.connectShizuku(controller);
        CardViews card = activity.cards.get("ab-cn");
        // With Shizuku connected, the primary button imports the served files. The button then
        // reads Launch.
        card.primaryButton.performClick();
        Harness.settle(activity);
        assertEquals("Launch", card.primaryButton.getText().toString());
        // The service now offers different ab-pak contents and an "ab-pak.version" of "2". The
        // next check must turn the card to an enabled Update button.
        Harness.serve("ab-cn", "ab-pak", Harness.bytes(6000, 5), "ab-pak.version", "2".getBytes());
        nextPoll();
        assertEquals("Update", card.primaryButton.getText().toString());
        assertTrue(card.primaryButton.isEnabled());
    }

    @Test public void failedCheckShowsItsErrorAndFreesTheButtons() throws Exception {
        Harness.login(activity, "AB", 3600, "ab-cn", "ab-gl");
        Harness.connectShizuku(controller);
        // Removing the route's directory from the service makes the next check fail with a message
        // starting "Bad request:". The check must still clear updateRunning and re-enable the
        // card's button.
        Harness.deleteTree(new java.io.File(Harness.serviceRoot, "ab-cn"));
        nextPoll();
        assertTrue(Harness.screen(activity).toString(), Harness.screen(activity).stream().anyMatch(text -> text.startsWith("Bad request:")));
        assertFalse(activity.updateRunning);
        assertTrue(activity.cards.get("ab-cn").primaryButton.isEnabled());
    }

    @Test public void sessionNearItsEndLogsInAgainAndShowsTheRefusal() throws Exception {
        // With a 30-second session the login itself is followed by another login. The service's
        // refusal of that login is what shows, and no update is left running.
        Harness.login(activity, "AB", 30, "ab-cn", "ab-gl");
        assertTrue(Harness.screen(activity).contains("Invalid, disabled, or expired license."));
        assertFalse(activity.updateRunning);
    }
}
