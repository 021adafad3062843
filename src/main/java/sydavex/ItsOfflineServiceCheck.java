/*
 * Runs a disposable service fixture that is driven by marker files in one QA directory and logs
 * its lifecycle to events.txt in that directory. The constructor pins the directory. start can
 * fail on demand, and otherwise launches a worker thread that polls every 100 ms. stop counts the
 * latch down, waits for the worker and records the final event. The worker and the lifecycle
 * caller share the directory and the append-only event log, and record serializes their writes to
 * it.
 */
package sydavex;

import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

final class ItsOfflineServiceCheck implements ItsServiceLifecycle.Application {
    private final Path directory;
    private final CountDownLatch stopRequested = new CountDownLatch(1);
    private Thread worker;

    ItsOfflineServiceCheck(String argument) throws Exception {
        // toRealPath requires the directory to exist and resolves links, so the parent comparison
        // below sees the physical location rather than the spelling of the argument.
        directory = Paths.get(argument).toRealPath();
        Path qaRoot = Paths.get(System.getenv("ProgramData"), "Instant", "ITS-Service-QA")
          .toRealPath();
        // The directory is accepted only as a direct child of %ProgramData%\Instant\ITS-Service-QA
        // whose name is ITSQAService_ followed by exactly 32 lowercase hex digits; uppercase hex
        // or a nested folder is rejected.
        if (!directory.getParent().equals(qaRoot)
          || !directory.getFileName().toString().matches("ITSQAService_[a-f0-9]{32}")) {
            throw new IllegalArgumentException("Use an isolated ITS-Service-QA fixture directory.");
        }
    }

    @Override
    public void start() throws Exception {
        if (Files.exists(directory.resolve("startup-fail"))) {
            throw new IllegalStateException("Requested fixture startup failure.");
        }
        record("START");
        worker = new Thread(() -> {
            try {
                record("READY");
                // await returns true once stop counts the latch down, so each loop turn is one 100
                // ms poll and the loop ends within about one interval of stop.
                while (!stopRequested.await(100, TimeUnit.MILLISECONDS)) {
                    // The marker is deleted before halting, so one marker causes exactly one crash
                    // and a restarted process does not crash again; halt skips shutdown hooks, so
                    // stop and its STOP event never run.
                    if (Files.deleteIfExists(directory.resolve("crash-once"))) {
                        record("CRASH");
                        Runtime.getRuntime().halt(17);
                    }
                    persistSyntheticReceipt();
                }
                // One last pass after stop picks up a message that arrived during the final wait,
                // so a message written before stop is always receipted.
                persistSyntheticReceipt();
            } catch (Exception exception) {
                exception.printStackTrace(System.err);
                Runtime.getRuntime().halt(1);
            }
        }, "ITS offline service fixture");
        worker.start();
    }

    private void persistSyntheticReceipt() throws Exception {
        Path message = directory.resolve("message.txt");
        if (Files.exists(message)) {
            byte[] value = Files.readAllBytes(message);
            Files.write(directory.resolve("receipt.txt"), value);
            Files.delete(message);
            record("FIXTURE_RECEIPT");
        }
    }

    @Override
    public void stop() throws Exception {
        stopRequested.countDown();
        if (worker != null) {
            worker.join(10000);
            if (worker.isAlive()) {
                throw new IllegalStateException("Fixture shutdown timed out.");
            }
        }
        record("STOP");
    }

    private synchronized void record(String event) throws Exception {
        String line = Instant.now() + " | " + event + " | "
          + ManagementFactory.getRuntimeMXBean().getName() + "\r\n";
        Files.write(directory.resolve("events.txt"), line.getBytes(StandardCharsets.UTF_8),
          StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
