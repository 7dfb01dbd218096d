package my.id.amethyst.proxionline;

import android.os.Binder;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import installer.InstallerUtils;

public final class StorageService extends IStorageService.Stub {
    public final HashSet<String> managedNames = new HashSet<>();
    public GameConfig game;
    public File targetDir;
    public FileOutputStream writer;
    public int remainingBytes;
    public int callerUid = -1;

    public static IllegalStateException storageFailure(Exception cause) {
        return new IllegalStateException("Storage operation failed: " + cause.getMessage());
    }
    public static void rejectSymlink(File file) throws ErrnoException, IOException {
        try {
            if (OsConstants.S_ISLNK(Os.lstat(file.getAbsolutePath()).st_mode)) {
                throw new IOException("Symbolic link rejected.");
            }
        } catch (ErrnoException missing) {
            if (missing.errno != OsConstants.ENOENT) throw missing;
        }
    }

    // The first binder caller owns this service; any other uid is refused.
    public final void checkCaller() {
        int caller = Binder.getCallingUid();
        if (callerUid < 0) callerUid = caller;
        if (callerUid != caller) throw new SecurityException("Storage caller denied.");
    }

    @Override
    public synchronized void configure(String gameId) {
        checkCaller();
        try {
            if (writer != null) throw new IOException("A write is active.");
            game = GameCatalog.find(gameId);
            checkGameStopped();
            File storage = new File("/storage/emulated/0").getCanonicalFile();
            File dataRoot = new File(storage, "Android/data/" + game.packageName + "/files");
            if (!dataRoot.isDirectory()) {
                throw new IOException("Start this game once and initialize its resources first.");
            }
            managedNames.clear();
            String relative = null;
            for (String target : game.targets.values()) {
                String parent = target.substring(0, target.lastIndexOf('/'));
                if (relative != null && !relative.equals(parent)) {
                    throw new IOException("Unsupported target layout.");
                }
                relative = parent;
                managedNames.add(target.substring(target.lastIndexOf('/') + 1));
            }
            File directory = storage;
            for (String segment : ("Android/data/" + game.packageName + "/files/" + relative).split("/")) {
                directory = new File(directory, segment);
                rejectSymlink(directory);
                if (!directory.exists() && !directory.mkdir()) throw new IOException("Folder creation denied.");
                if (!directory.isDirectory()) throw new IOException("Target parent is not a directory.");
            }
            targetDir = directory.getCanonicalFile();
            if (!targetDir.getPath().startsWith(storage.getPath() + File.separator)) {
                throw new IOException("Target is outside approved storage.");
            }
        } catch (Exception cause) {
            targetDir = null;
            throw storageFailure(cause);
        }
    }

    @Override
    public synchronized void beginWrite(String tempName, int size) {
        checkCaller();
        try {
            checkGameStopped();
            if (writer != null || !tempName.startsWith(".amt-stage-") || size < 1 || size > 67108864) {
                throw new IOException("Invalid staging write.");
            }
            File file = resolveFile(tempName);
            if (!file.createNewFile()) throw new IOException("Staging collision.");
            writer = new FileOutputStream(file);
            remainingBytes = size;
        } catch (Exception cause) {
            throw storageFailure(cause);
        }
    }

    @Override
    public synchronized void append(byte[] chunk) {
        checkCaller();
        try {
            if (writer == null || chunk == null || chunk.length < 1 || chunk.length > 65536
                    || chunk.length > remainingBytes) throw new IOException("Invalid file chunk.");
            writer.write(chunk);
            remainingBytes -= chunk.length;
        } catch (Exception cause) {
            closeWriter();
            throw storageFailure(cause);
        }
    }

    @Override
    public synchronized void finishWrite() {
        checkCaller();
        try {
            FileOutputStream current = writer;
            if (current == null || remainingBytes != 0) throw new IOException("Incomplete file write.");
            current.getFD().sync();
        } catch (Exception cause) {
            throw storageFailure(cause);
        } finally {
            closeWriter();
        }
    }

    @Override
    public synchronized String hash(String name) {
        checkCaller();
        try (InputStream in = new FileInputStream(resolveFile(name))) {
        var digest = MessageDigest.getInstance("SHA-256");
        var buffer = new byte[65536];
        long total = 0;
        int count;
        while ((count = in.read(buffer)) != -1) {
            total += count;
            if (total > 134217728) throw new IOException("Existing file is too large.");
            digest.update(buffer, 0, count);
        }
        return InstallerUtils.toHex(digest.digest());
        } catch (Exception cause) {
            throw storageFailure(cause);
        }
    }

    @Override
    public synchronized void rename(String temp, String targetName) {
        checkCaller();
        try {
            checkGameStopped();
            File source = resolveFile(temp);
            File destination = resolveFile(targetName);
            if (destination.exists() || !source.renameTo(destination)) {
                throw new IOException("Rename denied.");
            }
        } catch (Exception cause) {
            throw storageFailure(cause);
        }
    }

    @Override
    public synchronized void removeStage(String temp) {
        checkCaller();
        try {
            if (!temp.startsWith(".amt-stage-")) throw new IOException("Unmanaged deletion rejected.");
            File file = resolveFile(temp);
            if (file.exists() && !file.delete()) throw new IOException("Cannot remove temporary file.");
        } catch (Exception cause) {
            throw storageFailure(cause);
        }
    }

    @Override
    public synchronized void removeBackup(String backup, String expectedHash) {
        checkCaller();
        try {
            if (!backup.startsWith(".amt-prev-") || !expectedHash.matches("[a-f0-9]{64}")) {
                throw new IOException("Unmanaged backup rejected.");
            }
            File file = resolveFile(backup);
            if (file.exists() && (!hash(backup).equals(expectedHash) || !file.delete())) {
                throw new IOException("Backup changed or cleanup denied.");
            }
        } catch (Exception cause) {
            throw storageFailure(cause);
        }
    }

    @Override
    public synchronized void removeInstalled(String targetName, String expectedHash) {
        checkCaller();
        try {
            checkGameStopped();
            if (!managedNames.contains(targetName) || expectedHash == null
                    || !expectedHash.matches("[a-f0-9]{64}")) throw new IOException("Unmanaged deletion rejected.");
            File file = resolveFile(targetName);
            if (file.exists() && (!hash(targetName).equals(expectedHash) || !file.delete())) {
                throw new IOException("Imported file changed or deletion denied.");
            }
        } catch (Exception cause) {
            throw storageFailure(cause);
        }
    }

    @Override
    public synchronized boolean exists(String name) {
        checkCaller();
        try {
            return resolveFile(name).exists();
        } catch (Exception cause) {
            throw storageFailure(cause);
        }
    }

    @Override
    public synchronized void destroy() {
        closeWriter();
        System.exit(0);
    }

    // pidof exits with 0 while a process of the game is running.
    public final void checkGameStopped() throws IOException, InterruptedException {
        if (game == null) throw new IOException("Storage is not configured.");
        Process process = new ProcessBuilder("/system/bin/pidof", game.packageName).start();
        if (!process.waitFor(3, TimeUnit.SECONDS)) {
            process.destroy();
            throw new IOException("Cannot check game state.");
        }
        if (process.exitValue() == 0) {
            throw new IOException("Close the game completely before importing.");
        }
    }

    // Accepts only managed file names or their stage/backup copies directly inside the target directory.
    public final File resolveFile(String name) throws ErrnoException, IOException {
        if (targetDir == null) throw new IOException("Storage is not configured.");
        boolean allowed = managedNames.contains(name);
        for (String managed : managedNames) {
            if (name.matches("\\.amt-(?:stage|prev)-[a-f0-9]{32}-" + Pattern.quote(managed))) allowed = true;
        }
        if (!allowed) throw new IOException("Unmanaged file rejected.");
        rejectSymlink(targetDir);
        File file = new File(targetDir, name);
        rejectSymlink(file);
        if (!file.getCanonicalFile().getParentFile().equals(targetDir)) {
            throw new IOException("Path traversal rejected.");
        }
        return file;
    }

    public final void closeWriter() {
        if (writer != null) {
            try { writer.close(); } catch (IOException ignored) {}
        }
        writer = null;
        remainingBytes = 0;
    }
}
