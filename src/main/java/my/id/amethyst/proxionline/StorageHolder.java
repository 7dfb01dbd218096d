package my.id.amethyst.proxionline;

public final class StorageHolder {
    public final IStorageService service;

    public StorageHolder(IStorageService service) {
        this.service = service;
    }
}
