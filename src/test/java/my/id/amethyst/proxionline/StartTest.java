/*
 * Robolectric test that a plain launch of MainActivity shows the login screen. It checks the
 * screen's title texts, the brand bitmap, the key field's hint and that each icon's description
 * appears exactly once.
 */
package my.id.amethyst.proxionline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before public void setUp() throws Exception { Harness.setUp(); }

    @Test public void launcherIntentShowsLoginScreen() {
        MainActivity activity = Harness.launch().get();
        assertTrue(Harness.screen(activity).containsAll(List.of("AMETHYST", "Login", "ONE KEY \u00b7 ONE DEVICE")));
        assertNotNull(activity.brandBitmap);
        assertEquals("License key", activity.keyField.getHint().toString());
        // Content descriptions are matched by case-insensitive containment, so a count of one also
        // means that no other view's description contains this text.
        for (String icon : List.of("Amethyst", "Show license key", "Paste license key")) {
            ArrayList<View> found = new ArrayList<>();
            activity.getWindow().getDecorView().findViewsWithText(found, icon, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            assertEquals(icon, 1, found.size());
        }
    }
}
