package my.id.amethyst.proxionline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import installer.InstallerUtils;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {
    MainActivity activity;
    CardViews card;
    byte[] pak = Harness.bytes(150000, 1), sig = Harness.bytes(300, 2);
    File pakFile = Harness.target("ab-cn", "ab-pak"), sigFile = Harness.target("ab-cn", "ab-sig");

    @Before public void setUp() throws Exception {
        Harness.setUp();
        Harness.installApp("com.tencent.mf.uam");
        Harness.installApp("com.proximabeta.mf.uamo");
        Harness.serve("ab-cn", "ab-pak", pak, "ab-sig", sig);
        var controller = Harness.launch();
        activity = controller.get();
        Harness.login(activity, "AB", 3600, "ab-cn", "ab-gl");
        Harness.connectShizuku(controller);
        card = activity.cards.get("ab-cn");
    }

    void tap(String expectedButton) {
        assertEquals(expectedButton, card.primaryButton.getText().toString());
        assertTrue(card.primaryButton.isEnabled());
        card.primaryButton.performClick();
        Harness.settle(activity);
    }

    String launched() {
        return shadowOf(activity).getNextStartedActivity().getComponent().getPackageName();
    }

    @Test public void importWritesFilesAndReceiptThenLaunchLaunches() throws Exception {
        tap("Import & Launch");
        assertArrayEquals(pak, Files.readAllBytes(pakFile.toPath()));
        assertArrayEquals(sig, Files.readAllBytes(sigFile.toPath()));
        assertTrue(new File(activity.getFilesDir(), "receipt-ab-cn.json").exists());
        assertEquals("com.tencent.mf.uam", launched());
        tap("Launch");
        assertEquals("com.tencent.mf.uam", launched());
        assertTrue(Harness.screen(activity).contains("Launching Arena Breakout\u2026"));
    }

    @Test public void raisedVersionTurnsCardToUpdateAndReplacesOnlyThatFile() throws Exception {
        tap("Import & Launch");
        byte[] newer = Harness.bytes(2000, 3);
        Harness.serve("ab-cn", "ab-pak", newer, "ab-pak.version", "2".getBytes());
        assertTrue(sigFile.setLastModified(1_000_000_000L));
        tap("Launch");
        assertTrue(Harness.screen(activity).contains("An update is available. Tap Update to install it."));
        tap("Update");
        assertArrayEquals(newer, Files.readAllBytes(pakFile.toPath()));
        assertEquals(1_000_000_000L, sigFile.lastModified());
        assertEquals("Launch", card.primaryButton.getText().toString());
    }

    @Test public void deleteRemovesOnlyRecordedFilesAndReceipt() throws Exception {
        tap("Import & Launch");
        File other = new File(pakFile.getParentFile(), "pakchunk1-other.pak");
        Files.write(other.toPath(), sig);
        card.secondaryButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.settle(activity);
        assertFalse(pakFile.exists() || sigFile.exists());
        assertFalse(new File(activity.getFilesDir(), "receipt-ab-cn.json").exists());
        assertTrue(other.exists());
        assertEquals("Import & Launch", card.primaryButton.getText().toString());
    }

    /** A pending.json as an import interrupted in the given phase leaves it, with the pak staged. */
    File interrupt(String phase, byte[] newer) throws Exception {
        RecoveryStore store = new RecoveryStore(activity, "ab-cn");
        StageState state = new StageState();
        state.stage = phase;
        String stage = ".amt-stage-0123456789abcdef0123456789abcdef-" + pakFile.getName();
        String sigStage = ".amt-stage-fedcba9876543210fedcba9876543210-" + sigFile.getName();
        state.entries.add(new FileOp(new SignedFileEntry("ab-pak", pakFile.getName(), newer.length, InstallerUtils.sha256Hex(newer)),
                stage, stage.replace("stage", "prev"), true, InstallerUtils.sha256Hex(pak)));
        state.entries.add(new FileOp(new SignedFileEntry("ab-sig", sigFile.getName(), sig.length, InstallerUtils.sha256Hex(sig)),
                sigStage, sigStage.replace("stage", "prev"), true, InstallerUtils.sha256Hex(sig)));
        ImportRunnable.writeRecord(store.pendingFile, store.serializeRecord(state));
        Files.write(new File(pakFile.getParentFile(), stage).toPath(), newer);
        return new File(pakFile.getParentFile(), stage.replace("stage", "prev"));
    }

    @Test public void interruptedInstallIsRolledBackOrCompleted() throws Exception {
        tap("Import & Launch");
        byte[] newer = Harness.bytes(900, 4);
        interrupt("stage", newer);
        activity.cards.get("ab-gl").primaryButton.performClick();
        Harness.settle(activity);
        assertTrue(Harness.screen(activity).contains("Select Arena Breakout first to recover its interrupted installation."));
        tap("Launch");
        assertEquals(List.of(pakFile.getName(), sigFile.getName()), List.of(pakFile.getParentFile().list()));
        assertArrayEquals(pak, Files.readAllBytes(pakFile.toPath()));
        assertFalse(new File(activity.getFilesDir(), "pending.json").exists());

        File backup = interrupt("commit", newer);
        assertTrue(pakFile.renameTo(backup));
        tap("Launch");
        assertArrayEquals(newer, Files.readAllBytes(pakFile.toPath()));
        assertFalse(backup.exists());
        assertEquals(2, pakFile.getParentFile().list().length);
        assertFalse(new File(activity.getFilesDir(), "pending.json").exists());
    }

    @Test public void fileDifferingFromTheManifestIsRefusedAndNothingIsLeft() throws Exception {
        Harness.service.manifest(GameCatalog.find("ab-cn"));
        Harness.serve("ab-cn", "ab-pak", Harness.bytes(150000, 9));
        tap("Import & Launch");
        assertTrue(Harness.screen(activity).contains("A downloaded file failed verification. Nothing was changed."));
        assertFalse(pakFile.getParentFile().exists() && pakFile.getParentFile().list().length > 0);
        assertFalse(new File(activity.getFilesDir(), "pending.json").exists() || new File(activity.getFilesDir(), "receipt-ab-cn.json").exists());
        assertEquals("Import & Launch", card.primaryButton.getText().toString());
    }
}
