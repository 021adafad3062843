/*
 * Drives the place-watching service end to end through the fake server. Each test starts the
 * services from a fresh copy of the sample database, sends server events and admin instant
 * messages, and checks the client lines that come back. Replies to an instant message arrive as
 * TEXT lines, and line breaks inside them stay escaped as backslash-n on the wire. The tests cover
 * reconnects, logout reasons, the admin command set, saving place chat as property files, and how
 * edits to the places view change which places are entered or left.
 */
package sydavex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ITSametimeServerSession and the place manager monitor as ITMasterController joins them, against the test's socket. */
class SametimePlacesTest {
    @TempDir
    Path directory;

    @Test
    void logsInAgainAfterALostConnectionAndLogsOutOnStop() throws Exception {
        try (ServiceFixture fixture = new ServiceFixture(directory)) {
            fixture.start();
            // The first place entry shows the session is up before the connection is cut, and the
            // next LOGIN shows it logs in again by itself.
            fixture.server.expect("ENTER lobby");
            fixture.server.drop();
            fixture.server.expect("LOGIN placewatcher secret");
            fixture.server.send("LOGGEDIN");
            fixture.server.send("IM admin hi");
            fixture.reply("Welcome to the ITS server administrative interface.");
            fixture.stop();
            fixture.server.expect("LOGOUT");
        }
    }

    @Test
    void loggedOutWithReasonZeroDoesNotLogInAgain() throws Exception {
        try (ServiceFixture fixture = new ServiceFixture(directory)) {
            fixture.start();
            // Reason 0 is the case under test: the assertion waits 1.5 seconds for a LOGIN that
            // must not come.
            fixture.server.send("LOGGEDOUT 0");
            assertNull(fixture.server.next("LOGIN", 1500));
        }
    }

    @Test
    void adminImsAreAnswered() throws Exception {
        try (ServiceFixture fixture = new ServiceFixture(directory)) {
            fixture.start();
            fixture.server.expect("ENTER support");
            fixture.server.send("IM admin hi");
            fixture.reply("Welcome to the ITS server administrative interface.");
            fixture.reply("Type 'stoplogging' to stop logging in a particular place");
            fixture.reply("Now perfoming sanity check on watched places...");
            fixture.reply("Unknown request received, no action taken");
            fixture.reply("ITS version: 3.1.0 (local build 0)");
            // No place has been reported ENTERED yet, so both configured places count as not
            // logging and are listed for re-entry.
            fixture.reply("0 places are logging; re-entering: lobby, support");

            // The command is wrapped in escaped line breaks, and the version reply shows it is
            // still recognised.
            fixture.server.send("IM admin \\nversion\\n");
            fixture.reply("ITS version:");
            fixture.server.send("IM admin unregisterPlacewatcher");
            fixture.reply("You are now no longer registerd to receive place watcher admin messages.");
            // Clearing drops lines already queued, so the zero-wait check below can only see
            // output produced after this point.
            fixture.server.clear();
            fixture.server.send("ENTERED lobby");
            fixture.server.send("IM admin registerPlaceWatcher");
            fixture.reply("You are now registerd to receive place watcher and Retrieve Monitor admin messages.");
            // The ENTERED lobby event arrived while unregistered; once the registration reply is
            // in, a zero wait confirms no logging notice for it was sent.
            assertNull(fixture.server.next("TEXT admin Logging place lobby", 0));
            fixture.server.send("ENTERFAILED support 5");
            fixture.reply("Could not enter place support | reason=5");
        }
    }

    @Test
    void placesAreEnteredAndTheirChatSaved() throws Exception {
        try (ServiceFixture fixture = new ServiceFixture(directory)) {
            fixture.start();
            fixture.server.expect("ENTER lobby");
            fixture.server.expect("ENTER support");
            fixture.server.send("ENTERED lobby");
            fixture.server.send("ENTERED support");
            // On the wire the text holds backslash-n and two backslashes; the assertion below
            // expects them stored as a real line break and a single backslash.
            fixture.server.send("PLACETEXT lobby bob hello\\nworld \\\\o/");
            Properties entry = awaitChatEntry(fixture.database);
            assertEquals("ChatEntry", entry.getProperty("Form"));
            assertEquals("lobby", entry.getProperty("PlaceNameTX"));
            assertEquals("bob", entry.getProperty("SenderTX"));
            assertEquals("hello\nworld \\o/", entry.getProperty("TextTX"));
            // Parsing fails the test unless PostedTX holds an ISO-8601 instant.
            Instant.parse(entry.getProperty("PostedTX"));

            // After support leaves with reason 1, an ENTER support follows and the status reply
            // lists it for re-entry.
            fixture.server.send("LEFT support 1");
            fixture.server.send("IM admin hi");
            fixture.server.expect("ENTER support");
            fixture.reply("1 places are logging; re-entering: support");
        }
    }

    /**
     * Polls the database directory about every 100 ms for up to 100 rounds, roughly ten seconds,
     * and loads the first plain file found there as properties. The regular-file filter skips
     * subdirectories such as PlacesView.
     */
    private static Properties awaitChatEntry(Path database) throws Exception {
        for (int i = 0; i < 100; i++) {
            try (Stream<Path> files = Files.list(database)) {
                Path saved = files.filter(Files::isRegularFile).findFirst().orElse(null);
                if (saved != null) {
                    Properties entry = new Properties();
                    try (Reader reader = Files.newBufferedReader(saved, StandardCharsets.UTF_8)) {
                        entry.load(reader);
                    }
                    return entry;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no chat entry saved");
    }

    @Test
    void placeCommandsChangeWhatIsLogged() throws Exception {
        try (ServiceFixture fixture = new ServiceFixture(directory)) {
            FakeSametimeServer server = fixture.server;
            fixture.start();
            server.expect("ENTER support");
            server.clear();
            server.send("ENTERED lobby");
            server.send("ENTERED support");
            server.send("IM admin registerPlaceWatcher");
            fixture.reply("2 places are logging; re-entering: none");

            // Adding news to the places view and removing support is what refresh must act on, by
            // leaving one place and entering the other.
            Files.write(fixture.database.resolve("PlacesView/news.properties"), "PlaceNameTX=news".getBytes(StandardCharsets.UTF_8));
            Files.delete(fixture.database.resolve("PlacesView/support.properties"));
            server.send("IM admin refresh");
            server.expect("LEAVE support");
            server.expect("ENTER news");
            server.send("ENTERED news");
            server.send("IM admin viewStatus");
            fixture.reply("Places being logged: lobby, news");

            server.send("IM admin stoplogging");
            // Stop and force logging list places by number, and the next admin message picks one;
            // here 2 selects news.
            fixture.reply("Places logging:\\n1. lobby\\n2. news\\nType the number of the place.");
            server.send("IM admin 2");
            server.expect("LEAVE news");
            fixture.reply("Stopped logging in place news.");
            server.send("LEFT news 0");
            // A sender other than admin asks, and the status reply goes back to that sender.
            server.send("IM second hi");
            server.expect("TEXT second 1 places are logging; re-entering: none");
            server.send("IM admin forcelogging");
            fixture.reply("Places not logging:\\n1. news\\nType the number of the place.");
            server.send("IM admin 1");
            server.expect("ENTER news");
            fixture.reply("Entering place news.");
            server.send("IM admin forcelogging");
            // An out-of-range number and a non-number after a prompt each get a refusal naming
            // what was typed.
            server.send("IM admin 7");
            fixture.reply("No place has the number 7.");
            server.send("IM admin stoplogging");
            server.send("IM admin one");
            fixture.reply("No place has the number one.");

            server.send("IM admin refreshalerts");
            // Alerts count as disabled while the AlertsView folder does not exist; once it holds a
            // file, that file's AlertNameTX value is listed.
            fixture.reply("Alerts are not enabled on this system.");
            Files.createDirectories(fixture.database.resolve("AlertsView"));
            Files.write(fixture.database.resolve("AlertsView/a.properties"), "AlertNameTX=disk full".getBytes(StandardCharsets.UTF_8));
            server.send("IM admin refreshalerts");
            fixture.reply("Alerts: disk full");

            server.send("ENTERFAILED lobby 2");
            fixture.reply("Could not enter place lobby");
            server.send("IM admin reenterfailed");
            server.expect("ENTER lobby");
            // The failed entry must also be logged with its state, which the fixture's captured
            // log lets the test read.
            assertTrue(fixture.log.toString().contains("Place lobby | state=FAILED"));
            server.send("IM admin reenterall");
            server.expect("LEAVE lobby");
            server.expect("ENTER lobby");
            server.expect("LEAVE news");
            server.expect("ENTER news");
            // clearcache leaves every place before entering any again; the last ENTER is checked
            // with next and a 2-second wait.
            server.send("IM admin clearcache");
            server.expect("LEAVE lobby");
            server.expect("LEAVE news");
            server.expect("ENTER lobby");
            assertNotNull(server.next("ENTER news", 2000));
        }
    }
}
