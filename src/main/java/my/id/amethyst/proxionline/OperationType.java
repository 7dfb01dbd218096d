package my.id.amethyst.proxionline;

public enum OperationType {
    IMPORT,
    UPDATE,
    LAUNCH
}
