/*
 * Builds each test's environment: a copy of the sample database, a settings file pointing the
 * program at a fake server, and a capture of everything logged through the root logger. start
 * brings the services up and completes the login, reply reads admin answers, and close stops the
 * services, shuts the server and removes the log capture. The fixture therefore belongs in a
 * try-with-resources block. Static helpers also launch the program in a separate JVM and poll
 * files for text.
 */
package sydavex;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;

/** A copy of the sample database, settings for the fake server, and the services started as the program joins them. */
final class ServiceFixture implements AutoCloseable {
    final FakeSametimeServer server = new FakeSametimeServer();
    final Path database;
    final Path settings;
    final StringWriter log = new StringWriter();
    /**
     * Only the message and a newline are kept, so tests can search for exact message text.
     */
    private final WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);
    private ITMasterController controller;

    ServiceFixture(Path directory, String... extraSettings) throws IOException {
        database = copyDatabase(directory);
        settings = writeSettings(directory, server.port(), database, extraSettings);
        // The appender stays on the root logger until close removes it; without that, later tests
        // would keep writing into this fixture's buffer.
        Logger.getRootLogger().addAppender(appender);
    }

    static Path copyDatabase(Path directory) throws IOException {
        Path source = Paths.get("stubs/domino/its.nsf");
        Path target = directory.resolve("its.nsf");
        // Files.walk lists each directory before its contents, and copying a directory creates it
        // empty, so every parent exists before its files are copied. Copying throws if a target
        // already exists.
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, target.resolve(source.relativize(file).toString()));
            }
        }
        return target;
    }

    static Path writeSettings(Path directory, int port, Path database, String... extraSettings) throws IOException {
        List<String> lines = new ArrayList<>(Arrays.asList("ITSAMETIMESERVERNAME=127.0.0.1",
          "ITSAMETIMESERVERPORT=" + port, "ITPLACEWATCHERUSERNAME=placewatcher", "ITPLACEWATCHERPASSWORD=secret",
          "ITDOMINODATABASENAME=" + database.toString().replace('\\', '/')));
        lines.addAll(Arrays.asList(extraSettings));
        return Files.write(directory.resolve("its.properties"), lines);
    }

    /** Starts the services as ThreadStartMasterController does, then lets the server accept the login. */
    void start() throws Exception {
        Log4JWrapper logger = new Log4JWrapper(settings.toString());
        ITAppParameters parameters = new ITAppParameters(logger);
        assertTrue(parameters.loadFromFile(settings.toString()));
        controller = new ITMasterController(logger, parameters);
        assertTrue(controller.StartServices());
        server.expect("LOGIN placewatcher secret");
        server.send("LOGGEDIN");
    }

    /** The next text the bot sends the admin that starts with prefix, line breaks escaped as on the wire. */
    String reply(String prefix) throws InterruptedException {
        // Strips the "TEXT admin " prefix, so "TEXT admin ITS version: 3.1.0" gives "ITS version:
        // 3.1.0".
        return server.expect("TEXT admin " + prefix).substring("TEXT admin ".length());
    }

    void stop() throws Exception {
        // Clearing controller turns a second stop into a no-op, as happens when close follows a
        // test's own stop.
        if (controller != null) {
            controller.cleanupForShutdown();
            controller = null;
        }
    }

    @Override
    public void close() throws Exception {
        stop();
        server.close();
        Logger.getRootLogger().removeAppender(appender);
    }

    static Process java(Path output, Map<String, String> environment, String... arguments) throws IOException {
        List<String> command = new ArrayList<>(Arrays.asList(
          Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
          "-cp", System.getProperty("java.class.path")));
        command.addAll(Arrays.asList(arguments));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true)
          .redirectOutput(output.toFile());
        // The child JVM reuses this JVM and class path and writes both output streams to one file.
        // It sees a password variable or SystemRoot only when the given environment supplies them.
        builder.environment().remove("ITS_SAMETIME_PASSWORD");
        builder.environment().remove("SystemRoot");
        builder.environment().putAll(environment);
        return builder.start();
    }

    static void awaitText(Path file, String text) throws Exception {
        // Polls every 100 ms for 150 rounds, about 15 seconds, rereading the whole file each time.
        for (int i = 0; i < 150; i++) {
            if (Files.exists(file) && new String(Files.readAllBytes(file), StandardCharsets.UTF_8).contains(text)) {
                return;
            }
            Thread.sleep(100);
        }
        fail(file + " never held " + text);
    }
}
