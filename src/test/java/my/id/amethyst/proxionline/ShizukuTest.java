/*
 * Robolectric tests of MainActivity's Connect button, which uses the stub Shizuku client. Without
 * a Shizuku server the button offers a download. When the device cannot open the download link, a
 * fallback message is shown. With a server started through Harness.connectShizuku, the screen
 * reports the connection, and the bound storage service answers file checks for the configured
 * route.
 */
package my.id.amethyst.proxionline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ShizukuTest {
    @Before public void setUp() throws Exception { Harness.setUp(); }

    @Test public void connectWithoutShizukuAppOffersTheDownload() throws Exception {
        MainActivity activity = Harness.launch().get();
        Harness.login(activity, "AB", 3600, "ab-cn", "ab-gl");
        activity.connectButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Shizuku required", shadowOf(dialog).getTitle().toString());
        // With checkActivities(true), Robolectric's startActivity throws ActivityNotFoundException
        // when no activity resolves the intent. The download link therefore fails, and the
        // fallback text must appear.
        shadowOf(activity.getApplication()).checkActivities(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.settle(activity);
        assertTrue(Harness.screen(activity).contains("Open Google Play and search for Shizuku."));
    }

    @Test public void connectOpensShizukuAndBindsTheStorageService() throws Exception {
        ActivityController<MainActivity> controller = Harness.launch();
        MainActivity activity = controller.get();
        Harness.login(activity, "AB", 3600, "ab-cn", "ab-gl");
        Harness.connectShizuku(controller);
        assertTrue(Harness.screen(activity).contains("\u2713  Shizuku connected"));
        assertFalse(activity.connectButton.isEnabled());
        // The proxy talks straight to the bound storage service's binder. The pakchunk name is the
        // file Harness.target gives for ab-pak on ab-cn, as the second exists call shows.
        StorageServiceProxy proxy = new StorageServiceProxy();
        proxy.remote = activity.shizuku.service.asBinder();
        proxy.configure("ab-cn");
        assertFalse(proxy.exists("pakchunk0-Android_ASTC_1.0.167.7_11_p.pak"));
        Harness.target("ab-cn", "ab-pak").createNewFile();
        assertTrue(proxy.exists("pakchunk0-Android_ASTC_1.0.167.7_11_p.pak"));
    }
}
