package my.id.amethyst.proxionline;

import java.util.function.Consumer;

/**
 * Receives ShizukuManager's status texts.
 */
public interface StatusConsumer extends Consumer<String> {}
