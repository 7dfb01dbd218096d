package my.id.amethyst.proxionline;

public abstract class AbstractCallbackBase {}
