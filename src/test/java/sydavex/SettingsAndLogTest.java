/*
 * Tests how settings are loaded, how log lines are filtered, and how the service starts and stops.
 * Each test that needs a running service builds a ServiceFixture in a fresh JUnit temporary
 * directory; the fixture gives a settings file, a database, a captured log and a test chat server
 * that the test drives line by line. The first two tests check that bad or missing settings make
 * loading fail, and that flags and levels decide which lines reach the log and the console. The
 * last two tests check that a stop made first forbids a later start, and that stop returns the
 * exit code it is given, both while the services run and after they have stopped.
 */
package sydavex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsAndLogTest {
    @TempDir
    Path directory;

    @Test
    void settingsErrorsAreRefused() throws Exception {
        try (ServiceFixture fixture = new ServiceFixture(directory)) {
            // Each entry holds one bad setting: an empty database name, a level that is not a
            // number, and two flags given as yes and 1. Each one must make loading return false
            // and must leave its key in the log.
            String[][] broken = {
                {"ITDOMINODATABASENAME="}, {"ITLOGDEBUGLEVEL=two"}, {"ITCREATEERROR=yes"}, {"ITCONSOLEOUTPUTTURNEDON=1"}};
            for (String[] setting : broken) {
                ServiceFixture.writeSettings(directory, 1533, fixture.database, setting);
                assertFalse(new ITAppParameters(new Log4JWrapper(fixture.settings.toString()))
                  .loadFromFile(fixture.settings.toString()), setting[0]);
                // The key is the text before '=', so the entry ITLOGDEBUGLEVEL=two expects
                // ITLOGDEBUGLEVEL to appear in the log.
                assertTrue(fixture.log.toString().contains(setting[0].substring(0, setting[0].indexOf('='))), setting[0]);
            }
            // The temporary directory never holds missing.properties, so loading from a path that
            // does not exist must also return false.
            assertFalse(new ITAppParameters(new Log4JWrapper(fixture.settings.toString()))
              .loadFromFile(directory.resolve("missing.properties").toString()));
        }
    }

    @Test
    void settingsChangeWhatIsWritten() throws Exception {
        try (ServiceFixture fixture = new ServiceFixture(directory, "ITCONSOLEOUTPUTTURNEDON=true",
          "ITCREATEDEBUG=true", "ITLOGDEBUGLEVEL=3", "ITCREATEINFORMATION=false")) {
            // System.out is swapped for a buffer so that console output can be checked. It is put
            // back in finally even if the bootstrap throws, so later tests still print normally.
            PrintStream standardOut = System.out;
            ByteArrayOutputStream console = new ByteArrayOutputStream();
            System.setOut(new PrintStream(console, true));
            try {
                new ItsApplicationBootstrap(new String[] {
                  fixture.settings.toString(), directory.resolve("its.log").toString(), "console"});
            } finally {
                System.setOut(standardOut);
            }
            assertTrue(fixture.log.toString().contains("Entering constructor ThreadStartMasterController."));
            // With ITCREATEINFORMATION=false, ITSAMETIMESERVERNAME must be absent from the log,
            // while the debug line still reaches both the log and the console.
            assertFalse(fixture.log.toString().contains("ITSAMETIMESERVERNAME"));
            assertTrue(console.toString().contains("Entering constructor ThreadStartMasterController."));

            Log4JWrapper logger = new Log4JWrapper(fixture.settings.toString());
            logger.setDebugLogFlag(true);
            logger.setDebug_level(3);
            logger.setErrorLogFlag(false);
            // At debug level 3, the level-3 line is written and the level-4 line is dropped. The
            // error and exception lines are dropped while their flags are off, and the warning is
            // written with no flag set.
            logger.writeToDebugFile(3, "Debug    ", "test", "level three");
            logger.writeToDebugFile(4, "Debug    ", "test", "level four");
            logger.writeToErrorFile(10, "Error", "test", "error while off");
            logger.writeToWarningFile("test", "warning always");
            logger.setExceptionLogFlag(false);
            logger.writeToExceptionFile(new Exception("x"), 10, "Error", "test", "exception while off");
            String log = fixture.log.toString();
            assertTrue(log.contains("level three") && log.contains("warning always"));
            assertFalse(log.contains("level four") || log.contains("while off"));
        }
    }

    @Test
    void lifecycleRefusesAStartAfterStop() throws Exception {
        // This application's start and stop do nothing, so only the lifecycle's own state is
        // tested.
        ItsServiceLifecycle lifecycle = new ItsServiceLifecycle(new ItsServiceLifecycle.Application() {
            public void start() {
            }

            public void stop() {
            }
        });
        // Stopping before any start still counts, so the later start must throw
        // IllegalStateException.
        lifecycle.stop();
        assertThrows(IllegalStateException.class, lifecycle::start);
    }

    @Test
    void stopReturnsTheExitCodeOnceTheServicesStopped() throws Exception {
        // The logs folder is made first, because the status file is awaited at
        // logs/its-service-status.properties.
        Files.createDirectories(directory.resolve("logs"));
        try (ServiceFixture fixture = new ServiceFixture(directory)) {
            // Reflection reaches the no-argument constructor and the application field, so that
            // the controller uses a bootstrap built from the fixture's settings.
            Constructor<SametimePersistentChatMain> constructor = SametimePersistentChatMain.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            SametimePersistentChatMain controller = constructor.newInstance();
            Field application = SametimePersistentChatMain.class.getDeclaredField("application");
            application.setAccessible(true);
            String[] arguments = {fixture.settings.toString(), directory.resolve("its.log").toString(), "console"};
            application.set(controller, new ItsApplicationBootstrap(arguments));
            assertEquals(null, controller.start(arguments));
            // The service must log in to the test server, and the LOGGEDIN reply is what lets the
            // status file reach state=READY.
            fixture.server.expect("LOGIN");
            fixture.server.send("LOGGEDIN");
            ServiceFixture.awaitText(directory.resolve("logs/its-service-status.properties"), "state=READY");
            // Stop returns the code it is passed. The call with 0 is made while running, after
            // which the server must see LOGOUT and the status must reach STOPPED. A second stop
            // with 3 then returns 3.
            assertEquals(0, controller.stop(0));
            fixture.server.expect("LOGOUT");
            ServiceFixture.awaitText(directory.resolve("logs/its-service-status.properties"), "state=STOPPED");
            assertEquals(3, controller.stop(3));
        }
    }
}
