package my.id.amethyst.proxionline;

/**
 * One file of an install record: the signed entry, its staging and backup names, and whether a
 * previous file existed with which hash.
 */
public final class FileOp {
    public final SignedFileEntry entry;
    public final String stage;
    public final String backup;
    public final boolean hadOld;
    public final String oldHash;

    public FileOp(SignedFileEntry entry, String stage, String backup, boolean hadOld, String oldHash) {
        this.entry = entry;
        this.stage = stage;
        this.backup = backup;
        this.hadOld = hadOld;
        this.oldHash = oldHash;
    }
}
