package my.id.amethyst.proxionline;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes an uncaught crash down for the next start to send, then hands it to the previous handler.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    public final OnlineLogger logger;
    public final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(OnlineLogger logger, Thread.UncaughtExceptionHandler previous) {
        this.logger = logger;
        this.previous = previous;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable error) {
        try (FileOutputStream out = new FileOutputStream(logger.crashFile)) {
            out.write(logger.build("fatal", "crash", "Crash in " + thread.getName() + ".", error, null, null)
                    .toString().getBytes(StandardCharsets.UTF_8));
        } catch (Throwable ignored) {}
        if (previous != null) previous.uncaughtException(thread, error);
    }
}
