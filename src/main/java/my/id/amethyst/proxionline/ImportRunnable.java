package my.id.amethyst.proxionline;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.AtomicFile;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import installer.InstallerUtils;

/**
 * Import & Launch, repair and update of one game, on the worker thread. Every file is downloaded
 * and verified before anything changes; then pending.json (phase stage) is written, the changed
 * files are staged, the record turns to phase commit (and becomes the receipt), staged copies
 * replace the targets with the old files kept as backups, and the backups are removed by hash.
 * A repair writes every file whose hash differs; an update every file whose version or hash does.
 */
public final class ImportRunnable implements Runnable {
    public final MainActivity activity;
    public final GameConfig game;
    public final boolean repair;
    public final CardViews row;
    public final String auth;

    public ImportRunnable(MainActivity activity, GameConfig game, boolean repair, CardViews row, String auth) {
        this.activity = activity;
        this.game = game;
        this.repair = repair;
        this.row = row;
        this.auth = auth;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void run() {
        try {
            JSONObject license = freshSession(activity);
            String session = license.getString("session");
            Map<String, StorageHolder> locations = activity.shizuku.openStorage(game.id);
            IStorageService storage = locations.get("files").service;
            RecoveryStore store = new RecoveryStore(activity, game.id);
            activity.recoverInstall(store, locations, row);
            JSONObject manifest = activity.client.checkUpdate(session, game.id);
            activity.resolveUpdateState(row, manifest);
            JSONArray files = manifest.getJSONArray("files");
            SharedPreferences preferences = activity.getPreferences(MainActivity.MODE_PRIVATE);
            StageState record = new StageState();
            ArrayList<FileOp> changed = new ArrayList<>();
            ArrayList<byte[]> contents = new ArrayList<>();
            long total = 0;
            for (int i = 0; i < files.length(); i++) {
                JSONObject file = files.getJSONObject(i);
                String id = file.getString("id"), path = game.targets.get(id);
                SignedFileEntry entry = new SignedFileEntry(id, path.substring(path.lastIndexOf('/') + 1), file.getInt("size"), file.getString("sha256"));
                boolean hadOld = storage.exists(entry.fileName);
                String oldHash = hadOld ? storage.hash(entry.fileName) : "";
                byte[] random = new byte[16];
                new SecureRandom().nextBytes(random);
                String stage = ".amt-stage-" + InstallerUtils.toHex(random) + "-" + entry.fileName;
                FileOp op = new FileOp(entry, stage, stage.replace(".amt-stage-", ".amt-prev-"), hadOld, oldHash);
                record.entries.add(op);
                if (entry.sha256.equals(oldHash) && (repair || file.getInt("version") == preferences.getInt("version-" + id, 0))) continue;
                activity.postStatus(row, "Downloading " + entry.fileName + "\u2026", -1, true);
                byte[] data = activity.client.downloadFile(session, game.id, id);
                if (data.length != entry.size || !InstallerUtils.sha256Hex(data).equals(entry.sha256)) {
                    throw new IOException("A downloaded file failed verification. Nothing was changed.");
                }
                changed.add(op);
                contents.add(data);
                total += data.length;
            }
            if (!changed.isEmpty()) writeRecord(store.pendingFile, store.serializeRecord(record));
            long written = 0;
            for (int i = 0; i < changed.size(); i++) {
                byte[] data = contents.get(i);
                storage.beginWrite(changed.get(i).stage, data.length);
                for (int offset = 0; offset < data.length; offset += 65536) {
                    storage.append(Arrays.copyOfRange(data, offset, Math.min(data.length, offset + 65536)));
                    written += Math.min(65536, data.length - offset);
                    activity.postStatus(row, "Writing " + changed.get(i).entry.fileName + "\u2026", (int) (written * 99 / total), true);
                }
                storage.finishWrite();
            }
            record.stage = "commit";
            String committed = store.serializeRecord(record);
            writeRecord(store.receiptFile, committed);
            if (!changed.isEmpty()) {
                writeRecord(store.pendingFile, committed);
                for (FileOp op : changed) {
                    if (op.hadOld) storage.rename(op.entry.fileName, op.backup);
                    storage.rename(op.stage, op.entry.fileName);
                }
                for (FileOp op : changed) if (op.hadOld) storage.removeBackup(op.backup, op.oldHash);
                store.pendingFile.delete();
            }
            SharedPreferences.Editor editor = preferences.edit();
            for (int i = 0; i < files.length(); i++) {
                JSONObject file = files.getJSONObject(i);
                editor.putInt("version-" + file.getString("id"), file.getInt("version")).putString("source-hash-" + file.getString("id"), file.getString("sha256"));
            }
            if (!editor.commit()) throw new IOException("Cannot save installed versions.");
            activity.runOnUiThread(new UpdateResultTask(activity, license, license, Collections.singletonMap(row, OperationType.LAUNCH), null));
            launchGame(activity, game, auth);
            activity.postCardUpdate(row, (changed.isEmpty() ? "Files are current. " : "Import complete. ") + "Launching " + game.title + "\u2026", true);
        } catch (Exception error) {
            OnlineLogger.report("error", "import_failed", OnlineLogger.userMessage(error), error, null, null);
            activity.postCardUpdate(row, MainActivity.errorMessage(error), false);
        }
    }

    /**
     * The license must be unexpired by server time; a session with 60 seconds or less left is
     * renewed by logging in again.
     */
    public static JSONObject freshSession(MainActivity activity) throws Exception {
        JSONObject license = activity.license;
        if (license == null) throw new IOException("Session expired or revoked. Log in again.");
        if (license.optLong("expires_at") <= activity.client.currentServerTime()) throw new IOException("License is expired.");
        if (license.optLong("session_until") <= activity.client.currentServerTime() + 60L) {
            license = activity.client.login(activity.sessionKey);
            activity.validateLogin(license);
            activity.license = license;
        }
        return license;
    }

    /**
     * A DFM game first gets the runtime service, started with this import's token.
     */
    public static void launchGame(MainActivity activity, GameConfig game, String token) throws IOException {
        if (token != null) activity.startForegroundService(new Intent(activity, GarenaRuntimeService.class).putExtra("token", token));
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(game.packageName);
        if (launch == null) throw new IOException("Files are ready. Open " + game.title + " from the launcher.");
        activity.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void writeRecord(AtomicFile file, String text) throws IOException {
        FileOutputStream out = file.startWrite();
        try {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            file.finishWrite(out);
        } catch (IOException failed) {
            file.failWrite(out);
            throw failed;
        }
    }
}
