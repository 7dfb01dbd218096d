/*
 * Robolectric tests of GarenaRuntimeService, a local HTTP server keyed by a token from its start
 * intent. setUp saves a DFM license, so that key is the one the service can hand out. The tests
 * cover three flows: a DFM card launch starting the service, which then returns the saved key to a
 * prefill request with the right token exactly once; POST /login answering 403 for a wrong-product
 * or refused key; and logout stopping the service and releasing its port. Requests go over raw
 * sockets through Harness.http.
 */
package my.id.amethyst.proxionline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RuntimeTest {
    /**
     * 64 characters long. It serves as the token for services started directly, and as a token
     * that does not match in the DFM prefill test.
     */
    static final String TOKEN = "ab".repeat(32);

    @Before public void setUp() throws Exception {
        Harness.setUp();
        new LicenseStore(RuntimeEnvironment.getApplication()).saveLicense("DFM1DABCD1234");
    }

    static ServiceController<GarenaRuntimeService> start(Intent intent) {
        // Runs onCreate and then onStartCommand with flags 0 and start id 1, the same order a
        // started service goes through.
        return Robolectric.buildService(GarenaRuntimeService.class, intent).create().startCommand(0, 1);
    }

    static String login(int port, String key) throws Exception {
        // Content-Length uses key.length(), a character count. This equals the byte count only for
        // ASCII keys such as the ones used here.
        return Harness.http(port, "POST /login/" + TOKEN + " HTTP/1.1\r\nContent-Length: " + key.length() + "\r\n\r\n" + key);
    }

    @Test public void dfmLaunchStartsServiceThatHandsTheSavedKeyOutOnce() throws Exception {
        Harness.installApp("com.tencent.tmgp.dfm");
        Harness.serve("dfm-cn", "dfm-cn-login-entry", Harness.bytes(400, 7));
        var controller = Harness.launch();
        MainActivity activity = controller.get();
        Harness.login(activity, "DFM", 3600, "dfm-cn");
        Harness.connectShizuku(controller);
        activity.cards.get("dfm-cn").primaryButton.performClick();
        Harness.settle(activity);
        // Robolectric records startService calls without running them. The test reads the recorded
        // intent, with the token the app generated, and starts the service itself.
        Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        String token = intent.getStringExtra("token");
        ServiceController<GarenaRuntimeService> service = start(intent);
        int port = service.get().serverSocket.getLocalPort();
        // The fixed TOKEN is not the generated one, so this request must get 404.
        assertTrue(Harness.http(port, "GET /prefill/" + TOKEN + " HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 404"));
        String first = Harness.http(port, "GET /prefill/" + token + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n");
        // The body is the "AMETHYST-PREFILL-1" line followed by the saved key. Repeating the same
        // request then gets 404, so the key is handed out only once per token.
        assertTrue(first, first.startsWith("HTTP/1.1 200 OK") && first.endsWith("\r\n\r\nAMETHYST-PREFILL-1\nDFM1DABCD1234"));
        assertTrue(Harness.http(port, "GET /prefill/" + token + " HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 404"));
        service.destroy();
    }

    @Test public void loginWithWrongProductOrRefusedKeyAnswersForbidden() throws Exception {
        ServiceController<GarenaRuntimeService> service = start(new Intent().putExtra("token", TOKEN));
        int port = service.get().serverSocket.getLocalPort();
        // A well-formed AB key is refused by the DFM service with the product message. The
        // lowercase DFM key passes that check but is refused by the license service.
        String wrong = login(port, "AB2HABCD1234");
        assertTrue(wrong, wrong.startsWith("HTTP/1.1 403 Forbidden") && wrong.endsWith("\r\n\r\nAMETHYST-ERROR-1\nInvalid key. Enter your PROXI DFM key."));
        String refused = login(port, "dfm1dabcd1234");
        assertTrue(refused, refused.startsWith("HTTP/1.1 403 Forbidden") && refused.endsWith("\nInvalid, disabled, or expired key."));
        service.destroy();
    }

    @Test public void logoutStopsTheServiceAndFreesItsPort() throws Exception {
        ServiceController<GarenaRuntimeService> service = start(new Intent().putExtra("token", TOKEN));
        int port = service.get().serverSocket.getLocalPort();
        MainActivity activity = Harness.launch().get();
        Harness.login(activity, "DFM", 3600, "dfm-cn");
        activity.actionViews.stream().filter(view -> view instanceof IconButton button && "Log out".contentEquals(button.getText())).findFirst().orElseThrow().performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.settle(activity);
        assertEquals(GarenaRuntimeService.class.getName(), shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        // The port is released once the accept thread has left accept().
        for (int attempt = 0; ; attempt++) {
            try {
                new ServerSocket(port, 1, InetAddress.getLoopbackAddress()).close();
                break;
            } catch (java.net.BindException stillOpen) {
                if (attempt == 20) throw stillOpen;
                Thread.sleep(100);
            }
        }
    }
}
