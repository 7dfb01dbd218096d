/*
 * Robolectric tests for the login screen and what sits behind it: MainActivity's key field, its
 * paste and show/hide icons and its Login button, the activity's validateLogin checks on a login
 * response, KeystoreIdentity's certificate-chain rule, LicenseStore prefill at launch, and
 * delivery of OnlineLogger reports and CrashHandler crashes to the harness service. Each test
 * starts from Harness.setUp. Most tests then launch MainActivity through Harness.launch. After any
 * action that runs through the activity's background work, Harness.settle runs before screen text
 * or fields are checked.
 */
package my.id.amethyst.proxionline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Before public void setUp() throws Exception { Harness.setUp(); }

    /**
     * findViewsWithText matches content descriptions by case-insensitive containment. The first
     * match is returned, and the lookup throws IndexOutOfBoundsException when nothing matches.
     */
    static View byDescription(MainActivity activity, String description) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    @Test public void malformedKeyIsRejectedAndWellFormedKeyIsRefusedByTheService() {
        MainActivity activity = Harness.launch().get();
        // Sending the GO editor action submits the field as the Login button does. This key's
        // format draws the local "Enter a valid PROXI license key." message.
        activity.keyField.setText("AB9XABCD1234");
        activity.keyField.onEditorAction(EditorInfo.IME_ACTION_GO);
        Harness.settle(activity);
        assertTrue(Harness.screen(activity).contains("Enter a valid PROXI license key."));
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("key", "  ab2habcd1234\n"));
        byDescription(activity, "Paste license key").performClick();
        assertEquals("ab2habcd1234", activity.keyField.getText().toString());
        // Showing the key removes the password transformation. Afterwards a view described as
        // "Hide license key" exists, and clicking it puts PasswordTransformationMethod back.
        byDescription(activity, "Show license key").performClick();
        assertNull(activity.keyField.getTransformationMethod());
        byDescription(activity, "Hide license key").performClick();
        assertTrue(activity.keyField.getTransformationMethod() instanceof PasswordTransformationMethod);
        // The Login button is picked out of actionViews as the IconButton whose text is exactly
        // "Login".
        activity.actionViews.stream().filter(view -> view instanceof IconButton button && "Login".contentEquals(button.getText())).findFirst().orElseThrow().performClick();
        Harness.settle(activity);
        // The pasted key passes the local format check, so it goes to the harness service, which
        // refuses it. Afterwards busy is cleared and no license is kept.
        assertTrue(Harness.screen(activity).contains("Invalid, disabled, or expired license."));
        assertFalse(activity.busy);
        assertNull(activity.license);
    }

    /**
     * validateLogin must throw with exactly this message. fail() throws AssertionError, which is
     * an Error rather than an Exception, so an accepted response is not swallowed by the catch
     * below.
     */
    static void assertRefused(MainActivity activity, JSONObject response, String message) {
        try {
            activity.validateLogin(response);
            fail("accepted: " + response);
        } catch (Exception refused) {
            assertEquals(message, refused.getMessage());
        }
    }

    @Test public void validateLoginChecksExpiryProductAndRoutes() throws Exception {
        MainActivity activity = Harness.launch().get();
        // All times are offsets from client.currentServerTime(). With now+100 for both expires_at
        // and session_until the response is accepted.
        long now = activity.client.currentServerTime();
        JSONArray routes = new JSONArray().put(new JSONObject().put("id", "ab-cn").put("package", "com.tencent.mf.uam"))
                .put(new JSONObject().put("id", "ab-gl").put("package", "com.proximabeta.mf.uamo"));
        JSONObject good = new JSONObject().put("type", "login").put("expires_at", now + 100).put("session_until", now + 100).put("product", "AB").put("routes", routes);
        activity.validateLogin(good);
        // expires_at equal to now is already refused, so the expiry has to lie strictly after the
        // server time. A session_until one second in the past is refused with the same message.
        assertRefused(activity, new JSONObject(good.toString()).put("expires_at", now), "License is expired.");
        assertRefused(activity, new JSONObject(good.toString()).put("session_until", now - 1), "License is expired.");
        // "XYZ" is not a known product, while "VLR" is known but its route list does not match the
        // AB routes given. That gives two different messages.
        assertRefused(activity, new JSONObject(good.toString()).put("product", "XYZ"), "Unknown licensed product.");
        assertRefused(activity, new JSONObject(good.toString()).put("product", "VLR"), "Invalid licensed game list.");
        // Each case parses a fresh copy from good's JSON text, so edits to a copy's routes array
        // never reach good or the later cases.
        JSONObject twice = new JSONObject(good.toString());
        // A duplicated route id with its matching package is refused, just as a right id with the
        // other route's package is below.
        twice.getJSONArray("routes").getJSONObject(1).put("id", "ab-cn").put("package", "com.tencent.mf.uam");
        assertRefused(activity, twice, "Invalid licensed game list.");
        JSONObject wrongPackage = new JSONObject(good.toString());
        wrongPackage.getJSONArray("routes").getJSONObject(1).put("package", "com.tencent.mf.uam");
        assertRefused(activity, wrongPackage, "Invalid licensed game list.");
        JSONObject missing = new JSONObject(good.toString());
        // Dropping a route gives the separate "Incomplete" message rather than "Invalid".
        missing.getJSONArray("routes").remove(1);
        assertRefused(activity, missing, "Incomplete licensed game list.");
    }

    @Test public void aSingleCertificateChainPassesOnlyWithoutAttestation() throws Exception {
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        // Under the harness's software keystore, a key generated without an attestation challenge
        // gets only one self-signed certificate. That chain is accepted when attestation is not
        // required and refused when it is.
        KeystoreIdentity.generateEcKey("plain_key", null);
        assertTrue(KeystoreIdentity.isCertificateChainValid(keys, "plain_key", false));
        assertFalse(KeystoreIdentity.isCertificateChainValid(keys, "plain_key", true));
    }

    @Test public void savedKeyIsPutIntoTheFieldAtStart() {
        // The key is saved before launch, so the activity reads it during start-up.
        assertTrue(new LicenseStore(RuntimeEnvironment.getApplication()).saveLicense("VLR30DABCD1234"));
        MainActivity activity = Harness.launch().get();
        assertEquals("VLR30DABCD1234", activity.keyField.getText().toString());
    }

    @Test public void reportsAndCrashesReachTheService() throws Exception {
        MainActivity activity = Harness.launch().get();
        // The 12-character key is reported in the log as its first 4 characters plus 8 asterisks,
        // "AB2H********". The full key must not appear, but the exception message "boom" must.
        OnlineLogger.report("warn", "test_report", "Reported.", new IllegalStateException("boom"), "AB2HABCD1234", null);
        OnlineLogger logger = OnlineLogger.instance;
        // Waiting on an empty task submitted after the report gives the logger's executor time to
        // send it. The wait gives up after 30 seconds.
        logger.executor.submit(() -> {}).get(30, TimeUnit.SECONDS);
        File log = new File(Harness.serviceRoot, "logs.jsonl");
        String sent = Files.readString(log.toPath());
        assertTrue(sent, sent.contains("\"code\":\"test_report\"") && sent.contains("AB2H********") && !sent.contains("AB2HABCD1234") && sent.contains("boom"));
        boolean[] previousRan = {false};
        // The lambda stands in for the previously installed handler. The crash must reach it and
        // also leave the crash file on disk.
        new CrashHandler(logger, (thread, error) -> previousRan[0] = true).uncaughtException(Thread.currentThread(), new RuntimeException("crashed"));
        assertTrue(previousRan[0] && logger.crashFile.exists());
        // Running a LoggerTask sends the stored crash as a "crash" entry and removes the crash
        // file.
        logger.executor.submit(new LoggerTask(logger, 0)).get(30, TimeUnit.SECONDS);
        assertFalse(logger.crashFile.exists());
        assertTrue(Files.readString(log.toPath()).contains("\"code\":\"crash\""));
    }
}
