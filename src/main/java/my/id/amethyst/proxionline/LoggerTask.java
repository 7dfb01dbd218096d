package my.id.amethyst.proxionline;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

/**
 * Runs on the logger's thread. Mode 0 (start) first queues the crash written by the previous run;
 * every mode then sends the queued reports. A report that cannot be sent stays queued.
 */
public final class LoggerTask implements Runnable {
    public final OnlineLogger logger;
    public final int mode;

    public LoggerTask(OnlineLogger logger, int mode) {
        this.logger = logger;
        this.mode = mode;
    }

    @Override
    public final void run() {
        try {
            if (mode == 0 && logger.crashFile.exists()) {
                logger.pending.add(new JSONObject(new String(Files.readAllBytes(logger.crashFile.toPath()), StandardCharsets.UTF_8)));
                logger.crashFile.delete();
            }
            JSONObject report;
            while ((report = logger.pending.peek()) != null) {
                logger.client.sendReport(report);
                logger.pending.poll();
            }
        } catch (Exception ignored) {
            // Kept for the next report's attempt.
        }
    }
}
