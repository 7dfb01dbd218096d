/*
 * Holds one validated file record. The constructor throws IOException for a bad bundle name, file
 * name, size or hash, and every entry gets the fixed directory "files".
 */
package my.id.amethyst.proxionline;

import java.io.IOException;

public final class SignedFileEntry {

    public final String bundle;

    public final String directory;

    public final String fileName;

    public final int size;

    public final String sha256;

    public SignedFileEntry(
            String bundle,
            String file,
            int size,
            String sha256
    ) throws IOException {
        // Size must be 1 byte to 64 MiB (67108864 = 64×1024×1024), and a file name cannot start
        // with a dot.
        if (!bundle.matches("[a-z0-9-]{1,40}") ||
                !file.matches("[A-Za-z0-9_-][A-Za-z0-9_.-]{0,160}") ||
                size < 1 || size > 67108864 ||
                !sha256.matches("[a-f0-9]{64}")) {
            throw new IOException("Invalid signed file entry.");
        }
        this.bundle = bundle;
        this.directory = "files";
        this.fileName = file;
        this.size = size;
        this.sha256 = sha256;
    }
}
