package my.id.amethyst.proxionline;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RecoveryStore {
    public final String gameId;
    public final AtomicFile pendingFile;
    public final AtomicFile receiptFile;

    public RecoveryStore(Context context, String gameId) {
        // Rejects unknown game ids before any file name is built from them.
        GameCatalog.find(gameId);
        this.gameId = gameId;
        pendingFile = new AtomicFile(new File(context.getFilesDir(), "pending.json"));
        receiptFile = new AtomicFile(new File(context.getFilesDir(), "receipt-" + gameId + ".json"));
    }

    public final StageState readReceipt() {
        try {
            byte[] data = receiptFile.readFully();
            if (data.length > 32768) throw new IOException("Invalid import receipt.");
            return parseRecord(new JSONObject(new String(data, StandardCharsets.UTF_8)));
        } catch (Throwable cause) {
            throw rethrow(cause);
        }
    }

    public final StageState parseRecord(JSONObject json) throws IOException, JSONException {
        if (!gameId.equals(json.getString("route"))) {
            throw new IOException("Recover the previous game's installation first.");
        }
        GameConfig game = GameCatalog.find(gameId);
        StageState state = new StageState();
        state.stage = json.getString("phase");
        if (!state.stage.equals("stage") && !state.stage.equals("commit")) {
            throw new IOException("Invalid recovery phase.");
        }
        var items = json.getJSONArray("items");
        if (items.length() != game.targets.size()) throw new IOException("Incomplete recovery record.");
        var ids = new HashSet<String>();
        for (int i = 0; i < items.length(); i += 1) {
            JSONObject item = items.getJSONObject(i);
            var bundle = item.getString("id");
            var targetPath = game.targets.get(bundle);
            if (targetPath == null || !ids.add(bundle)) throw new IOException("Invalid recovery target.");
            String name = targetPath.substring(targetPath.lastIndexOf('/') + 1);
            if (!name.equals(item.getString("name"))) throw new IOException("Recovery path changed.");
            var entry = new SignedFileEntry(bundle, name, item.getInt("size"), item.getString("sha256"));
            var stage = item.getString("stage");
            var backup = item.getString("backup");
            if (!stage.matches("\\.amt-stage-[a-f0-9]{32}-" + Pattern.quote(name))
                    || !backup.equals(stage.replace(".amt-stage-", ".amt-prev-"))) {
                throw new IOException("Invalid temporary file identity.");
            }
            boolean hadOld = item.getBoolean("had_old");
            var oldHash = item.getString("old_hash");
            if (hadOld && !oldHash.matches("[a-f0-9]{64}")) throw new IOException("Invalid previous file hash.");
            state.entries.add(new FileOp(entry, stage, backup, hadOld, oldHash));
        }
        return state;
    }

    public final JSONObject readPendingRecord() throws IOException, JSONException {
        byte[] data = pendingFile.readFully();
        if (data.length > 32768) throw new IOException("Invalid recovery record.");
        return new JSONObject(new String(data, StandardCharsets.UTF_8));
    }

    public final String serializeRecord(StageState state) throws JSONException {
        var json = new JSONObject().put("route", gameId).put("phase", state.stage);
        var items = new JSONArray();
        for (FileOp op : state.entries) {
            items.put(new JSONObject().put("id", op.entry.bundle)
                    .put("name", op.entry.fileName)
                    .put("size", op.entry.size)
                    .put("sha256", op.entry.sha256)
                    .put("stage", op.stage)
                    .put("backup", op.backup)
                    .put("had_old", op.hadOld)
                    .put("old_hash", op.oldHash));
        }
        return json.put("items", items).toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
