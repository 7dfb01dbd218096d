package my.id.amethyst.proxionline;

import java.io.IOException;

public final class SignedUpdateInfo {
    public final String fileId;
    public final int version;
    public final String sha256;

    public SignedUpdateInfo(String fileId, int version, String sha256) throws IOException {
        if (!fileId.matches("[a-z0-9-]{1,40}") || version < 1 || !sha256.matches("[a-f0-9]{64}")) {
            throw new IOException("Invalid signed update metadata.");
        }
        this.fileId = fileId;
        this.version = version;
        this.sha256 = sha256;
    }
}
