/*
 * Launches the program's two entry classes in child JVMs and checks their exit codes, console
 * output, log files, status file and the logins seen by a fake server. The offline check mode runs
 * against a fixture directory under a fake ProgramData root, hands files back and forth, and
 * records its progress in events.txt. The other tests write settings for a fake server and run in
 * console or service mode. run returns the exit code and output as one string so one assertion can
 * test both.
 */
package sydavex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The service's real starts, each in its own JVM. */
class ServiceStartTest {
    /**
     * This path is passed as SystemRoot to runs that need it; ServiceFixture.java drops any
     * inherited SystemRoot, so runs without it see none.
     */
    private static final String SYSTEM_ROOT = Paths.get("stubs/windows").toAbsolutePath().toString();

    @TempDir
    Path directory;

    private Path fixture(String name) throws Exception {
        // Builds the QA layout inside the temp directory, which the offline runs are given as
        // ProgramData.
        return Files.createDirectories(directory.resolve("Instant/ITS-Service-QA/" + name));
    }

    private String run(Map<String, String> environment, String... arguments) throws Exception {
        Path output = Files.createTempFile(directory, "out", ".txt");
        Process process = ServiceFixture.java(output, environment, arguments);
        // A run that does not end within 30 seconds fails the test; for example, exit 1 with
        // output "Usage: …" yields "1 Usage: …".
        assertTrue(process.waitFor(30, TimeUnit.SECONDS));
        return process.exitValue() + " " + new String(Files.readAllBytes(output), StandardCharsets.UTF_8);
    }

    @ParameterizedTest
    @ValueSource(strings = {"sydavex.ItsServiceMain", "sydavex.SametimePersistentChatMain"})
    void offlineCheckReceiptsMessagesUntilStopped(String main) throws Exception {
        Path qa = fixture("ITSQAService_0123456789abcdef0123456789abcdef");
        // The diagnostics property is set here; the refusal test shows that a run without it exits
        // 1.
        Process process = ServiceFixture.java(directory.resolve("out.txt"),
          Collections.singletonMap("ProgramData", directory.toString()),
          "-Dits.service.diagnostics=true", main, "--service-check", qa.toString());
        // The round trip: wait for READY, drop message.txt, then expect a FIXTURE_RECEIPT event
        // and a receipt.txt holding the same text.
        ServiceFixture.awaitText(qa.resolve("events.txt"), "| READY |");
        Files.write(qa.resolve("message.txt"), "hello".getBytes(StandardCharsets.UTF_8));
        ServiceFixture.awaitText(qa.resolve("events.txt"), "FIXTURE_RECEIPT");
        assertEquals("hello", new String(Files.readAllBytes(qa.resolve("receipt.txt")), StandardCharsets.UTF_8));
        // After destroy, events.txt must still gain a STOP entry.
        process.destroy();
        assertTrue(process.waitFor(30, TimeUnit.SECONDS));
        ServiceFixture.awaitText(qa.resolve("events.txt"), "| STOP |");
    }

    @ParameterizedTest
    @ValueSource(strings = {"sydavex.ItsServiceMain", "sydavex.SametimePersistentChatMain"})
    void offlineCheckRefusalsAndFailures(String main) throws Exception {
        Map<String, String> environment = Collections.singletonMap("ProgramData", directory.toString());
        Path qa = fixture("ITSQAService_0123456789abcdef0123456789abcdef");
        assertTrue(run(environment, main, "--service-check", qa.toString()).startsWith("1 "));
        // The same name with upper-case hex digits is refused with the message about an isolated
        // fixture directory.
        Path upper = fixture("ITSQAService_0123456789ABCDEF0123456789ABCDEF");
        String refused = run(environment, "-Dits.service.diagnostics=true", main, "--service-check", upper.toString());
        assertTrue(refused.startsWith("1 ") && refused.contains("Use an isolated ITS-Service-QA fixture directory."), refused);

        // Marker files change the next run: crash-once is expected to exit 17 and startup-fail to
        // exit 1.
        Files.createFile(qa.resolve("crash-once"));
        assertTrue(run(environment, "-Dits.service.diagnostics=true", main, "--service-check", qa.toString()).startsWith("17 "));
        Files.createFile(qa.resolve("startup-fail"));
        assertTrue(run(environment, "-Dits.service.diagnostics=true", main, "--service-check", qa.toString()).startsWith("1 "));
    }

    private Path settings(FakeSametimeServer server, String... extraSettings) throws Exception {
        Files.createDirectories(directory.resolve("logs"));
        Path database = directory.resolve("its.nsf");
        // copyDatabase throws if its target exists, so the database is copied once per test. The
        // settings file is rewritten on every call, always at the same path.
        if (!Files.exists(database)) {
            ServiceFixture.copyDatabase(directory);
        }
        return ServiceFixture.writeSettings(directory, server.port(), database, extraSettings);
    }

    private Path status() {
        return directory.resolve("logs/its-service-status.properties");
    }

    @Test
    void consoleRunLogsSettingsAndReportsItsState() throws Exception {
        try (FakeSametimeServer server = new FakeSametimeServer()) {
            Path startupLog = directory.resolve("startup.log");
            // The extra log4j lines send all DEBUG output to startup.log so the test can read the
            // startup messages.
            Path settings = settings(server, "log4j.rootLogger=DEBUG, startup",
              "log4j.appender.startup=org.apache.log4j.FileAppender",
              "log4j.appender.startup.File=" + startupLog.toString().replace('\\', '/'),
              "log4j.appender.startup.layout=org.apache.log4j.PatternLayout");
            Path log = directory.resolve("its.log");
            Process process = ServiceFixture.java(directory.resolve("out.txt"),
              Collections.singletonMap("SystemRoot", SYSTEM_ROOT),
              "sydavex.SametimePersistentChatMain", settings.toString(), log.toString(), "console");
            server.expect("LOGIN placewatcher secret");
            server.send("LOGGEDIN");
            ServiceFixture.awaitText(status(), "state=READY");
            ServiceFixture.awaitText(directory.resolve("out.txt"), "ITS release 3.1.0 build local.0");
            ServiceFixture.awaitText(startupLog, "ITS release 3.1.0 build local.0");
            // The password must appear masked in the startup log.
            ServiceFixture.awaitText(startupLog, "Setting ITPLACEWATCHERPASSWORD=********");
            ServiceFixture.awaitText(log, "Windows accepted the Web Place Proxy start request.");
            process.destroy();
            assertTrue(process.waitFor(30, TimeUnit.SECONDS));
            // Ending the process must also log the bot out and leave the status file at STOPPED.
            server.expect("LOGOUT");
            ServiceFixture.awaitText(status(), "state=STOPPED");
        }
    }

    @Test
    void windowsServiceReadsThePasswordFromTheProtectedFile() throws Exception {
        // The file holds plain text, and the LOGIN line below shows that service mode took the
        // password from it.
        Path credential = Files.write(directory.resolve("credential.bin"), "from-file".getBytes(StandardCharsets.UTF_8));
        try (FakeSametimeServer server = new FakeSametimeServer()) {
            Path settings = settings(server, "ITPLACEWATCHERPASSWORDFILE=" + credential.toString().replace('\\', '/'));
            Process process = ServiceFixture.java(directory.resolve("out.txt"),
              Collections.singletonMap("SystemRoot", SYSTEM_ROOT),
              "sydavex.ItsServiceMain", settings.toString(), directory.resolve("its.log").toString(), "WINSW_SERVICE");
            server.expect("LOGIN placewatcher from-file");
            server.send("LOGGEDIN");
            ServiceFixture.awaitText(status(), "state=READY");
            process.destroy();
            assertTrue(process.waitFor(30, TimeUnit.SECONDS));
            ServiceFixture.awaitText(status(), "state=STOPPED");
        }
    }

    @Test
    void startRefusals() throws Exception {
        String log = directory.resolve("its.log").toString();
        Map<String, String> windows = new HashMap<>();
        windows.put("SystemRoot", SYSTEM_ROOT);
        try (FakeSametimeServer server = new FakeSametimeServer()) {
            // With a single argument the service class exits 1 and the chat class prints its
            // usage.
            assertEquals("1", run(windows, "sydavex.ItsServiceMain", "its.properties").substring(0, 1));
            String usage = run(windows, "sydavex.SametimePersistentChatMain", "its.properties");
            assertTrue(usage.contains("Usage: properties-file log-file mode"), usage);

            // The appended port follows the valid one written before it, and the run is expected
            // to refuse the configuration without starting services.
            Path settings = settings(server, "ITSAMETIMESERVERPORT=15x3");
            String invalid = run(windows, "sydavex.SametimePersistentChatMain", settings.toString(), log, "console");
            assertTrue(invalid.startsWith("1 ") && invalid.contains("Invalid ITS configuration; services were not started."), invalid);

            // The return value is ignored because every call rewrites the same file that settings
            // already names.
            settings(server, "ITPLACEWATCHERPASSWORD=");
            String noPassword = run(windows, "sydavex.SametimePersistentChatMain", settings.toString(), log, "console");
            assertTrue(noPassword.startsWith("1 ") && noPassword.contains("Sametime password is required."), noPassword);

            // The HashMap is changed in place, so this password variable also reaches every later
            // run that uses windows. Here the bad database name makes the run exit 1 and record
            // state FAILED.
            windows.put("ITS_SAMETIME_PASSWORD", "secret");
            settings(server, "ITPLACEWATCHERPASSWORD=", "ITDOMINODATABASENAME=nowhere");
            assertTrue(run(windows, "sydavex.SametimePersistentChatMain", settings.toString(), log, "console").startsWith("1 "));
            ServiceFixture.awaitText(status(), "state=FAILED");

            Path empty = Files.createFile(directory.resolve("empty.bin"));
            // A relative name, a missing file and an empty file are each refused as a password
            // file in service mode.
            for (String file : new String[] {"credential.bin", directory.resolve("missing.bin").toString(), empty.toString()}) {
                settings(server, "ITPLACEWATCHERPASSWORDFILE=" + file.replace('\\', '/'));
                String refused = run(windows, "sydavex.ItsServiceMain", settings.toString(), log, "WINSW_SERVICE");
                assertTrue(refused.startsWith("1 ") && refused.contains("Invalid ITS configuration"), file + ": " + refused);
            }
            Files.write(empty, "from-file".getBytes(StandardCharsets.UTF_8));
            // The settings still name empty.bin, which now holds a password, yet a run without
            // SystemRoot in its environment is refused too.
            String noWindows = run(Collections.emptyMap(), "sydavex.ItsServiceMain", settings.toString(), log, "WINSW_SERVICE");
            assertTrue(noWindows.startsWith("1 ") && noWindows.contains("Invalid ITS configuration"), noWindows);
        }
    }
}
