package my.id.amethyst.proxionline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Before public void setUp() throws Exception { Harness.setUp(); }

    @Test public void madeLoginShowsProductKeyCountdownAndOneCardPerRoute() throws Exception {
        MainActivity activity = Harness.launch().get();
        Harness.login(activity, "AB", 3600, "ab-cn", "ab-gl");
        List<String> screen = Harness.screen(activity);
        assertTrue(screen.toString(), screen.containsAll(List.of("PROXI AB", "AB1D****WXYZ", "Active", "Arena Breakout China", "Arena Breakout Global", "Log out")));
        assertEquals(List.of("ab-cn", "ab-gl"), new ArrayList<>(activity.cards.keySet()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String before = activity.expiryView.getText().toString();
        assertTrue(before, before.matches("0d  0[12]:\\d\\d:\\d\\d"));
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String after = activity.expiryView.getText().toString();
        assertTrue(before + " then " + after, after.compareTo(before) < 0);
    }

    @Test public void invalidRoutesAskForANewLogin() throws Exception {
        MainActivity activity = Harness.launch().get();
        JSONObject response = new JSONObject().put("type", "login").put("expires_at", activity.client.currentServerTime() + 600)
                .put("product", "AB").put("routes", new JSONArray().put(new JSONObject().put("package", "com.tencent.mf.uam")));
        activity.runOnUiThread(new LoginUiRunnable(activity, response, "AB2HABCD1234", true, 0));
        Harness.settle(activity);
        assertTrue(Harness.screen(activity).contains("Invalid licensed game list. Log in again."));
        assertTrue(activity.cards.isEmpty());
    }

    @Test public void logOutThenYesShowsTheLoginScreen() throws Exception {
        MainActivity activity = Harness.launch().get();
        Harness.login(activity, "AB", 3600, "ab-cn", "ab-gl");
        activity.actionViews.stream().filter(view -> view instanceof IconButton button && "Log out".contentEquals(button.getText())).findFirst().orElseThrow().performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Log out?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.settle(activity);
        assertNull(activity.license);
        assertNotNull(activity.keyField);
        assertTrue(Harness.screen(activity).containsAll(List.of("AMETHYST", "Login")));
    }
}
