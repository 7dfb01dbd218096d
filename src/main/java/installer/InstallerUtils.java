package installer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import my.id.amethyst.proxionline.FileOp;
import my.id.amethyst.proxionline.IStorageService;
import my.id.amethyst.proxionline.StageState;
import my.id.amethyst.proxionline.StorageHolder;

/**
 * View and file helpers shared by the activity and the install tasks.
 */
public final class InstallerUtils {
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Refuses to run under another package name than the one this installer is published under.
     */
    public static void verifyPackage(Context context) {
        if (!"my.id.amethyst.proxionline".equals(context.getPackageName())) {
            throw new SecurityException("This installer package was modified.");
        }
    }

    /**
     * Button background by style: 2 and 5 are primary (violet), 1 is a danger action, 6 a quiet
     * one. Disabled buttons turn grey.
     */
    public static Drawable createRipple(Context context, int background) {
        int color = background == 1 ? 0xFF3A1F33 : background == 6 ? 0xFF221D35 : background == 5 ? 0xFF6B3FD1 : 0xFF7A4BE6;
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(dpToPx(context, 14));
        shape.setColor(new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, {}}, new int[]{0xFF2A2638, color}));
        return new RippleDrawable(ColorStateList.valueOf(0x55FFFFFF), shape, null);
    }

    public static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) hex.append(Character.forDigit((value >> 4) & 15, 16)).append(Character.forDigit(value & 15, 16));
        return hex.toString();
    }

    public static String sha256Hex(byte[] data) throws NoSuchAlgorithmException {
        return toHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    /**
     * Replays an interrupted install record. Phase "stage" rolls back: the staged copies go and
     * the previous files stay. Phase "commit" completes: each staged copy replaces its target, the
     * previous file kept as backup, and backups are removed by hash.
     */
    @SuppressWarnings("unchecked")
    public static void recover(StageState state, Map<String, StorageHolder> locations) throws Exception {
        for (FileOp op : state.entries) {
            IStorageService storage = locations.get(op.entry.directory).service;
            if ("stage".equals(state.stage)) {
                storage.removeStage(op.stage);
                continue;
            }
            if (storage.exists(op.stage)) {
                if (op.hadOld && storage.exists(op.entry.fileName) && !storage.exists(op.backup)) {
                    storage.rename(op.entry.fileName, op.backup);
                }
                storage.rename(op.stage, op.entry.fileName);
            }
            if (op.hadOld) storage.removeBackup(op.backup, op.oldHash);
        }
    }
}
