/*
 * Checks the installation version report and the proxy startup preference against a copied sample
 * database. A small HTTP server on a loopback port stands in for the health endpoints, its port is
 * published through a system property, and after each test the server is stopped and the property
 * cleared. Config values are changed by appending lines to the copy's properties files, so each
 * test layers its changes on the sample copy.
 */
package sydavex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import lotus.domino.NotesFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The version report and the Web Place Proxy start-up on a copy of the sample database. */
class DominoReportTest {
    @TempDir
    Path directory;

    private HttpServer healthProxy;

    /** Plays the bridge's health endpoints behind the loopback proxy the report talks to. */
    private void startHealthProxy(int readyStatus, String readyBody) throws Exception {
        // Port 0 lets the system choose a free port, and binding to loopback keeps the server
        // local.
        healthProxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The live endpoint always answers 200 with a version; the ready endpoint uses the status
        // and body given by the test.
        healthProxy.createContext("/health/live", exchange -> {
            byte[] body = "{\"version\": \"2.4.1\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        healthProxy.createContext("/health/ready", exchange -> {
            byte[] body = readyBody.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(readyStatus, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        healthProxy.start();
        System.setProperty("its.webProxy.healthPort", Integer.toString(healthProxy.getAddress().getPort()));
    }

    @AfterEach
    void stopHealthProxy() {
        if (healthProxy != null) {
            healthProxy.stop(0);
        }
        System.clearProperty("its.webProxy.healthPort");
    }

    private static void setConfig(Path database, String item) throws Exception {
        Path config = database.resolve("ConfigView/ConfigSettings.properties");
        // The item goes on its own line in ISO-8859-1, the encoding Java properties files use by
        // default.
        Files.write(config, ("\n" + item + "\n").getBytes(StandardCharsets.ISO_8859_1), StandardOpenOption.APPEND);
    }

    @Test
    void versionImGetsTheFourLineReport() throws Exception {
        // The reply holds the four report lines joined by the two characters backslash and n,
        // unlike describeInstallation, which returns real newlines; asking twice must give the
        // same text.
        startHealthProxy(200, "{\"mode\": \"sametime\"}");
        try (ServiceFixture fixture = new ServiceFixture(directory)) {
            setConfig(fixture.database, "BrowserRoomBridgeURLTX=https://bridge.example.invalid:8443/");
            fixture.start();
            fixture.server.send("IM admin version");
            String report = "ITS version: 3.1.0 (local build 0)\\nInstant Web Chat Proxy: Bridge 2.4.1 \u00b7 Sametime transport"
              + "\\nDatabase template version: V3B1234_5678.9\\nInstant Chat Proxy HTTP delivery: HTTP via Domino";
            assertEquals(report, fixture.reply("ITS version:"));
            assertEquals(report, fixture.reply("ITS version:"));
            // this JVM has no SystemRoot, so the start request fails, is logged, and the service runs on
            assertTrue(fixture.log.toString().contains("Web Place Proxy startup: Cannot run program"));
        }
    }

    @Test
    void describeInstallationFallsBackToUnavailable() throws Exception {
        // A ready status of 503 with the default configuration still reports the bridge as Local
        // simulation; a bridge URL with a path, or a stopped health server, turns the proxy line
        // to Unavailable.
        startHealthProxy(503, "{\"mode\": \"demo\"}");
        try (ServiceFixture fixture = new ServiceFixture(directory)) {
            ITDominoSession session = new ITDominoSession(parameters(fixture), new Log4JWrapper(fixture.settings.toString()));
            assertTrue(PlaceLoggerVersionReport.describeInstallation(session, "3.1")
              .contains("Instant Web Chat Proxy: Bridge 2.4.1 \u00b7 Local simulation"));

            setConfig(fixture.database, "BrowserRoomBridgeURLTX=https://bridge.example.invalid/chat");
            assertTrue(PlaceLoggerVersionReport.describeInstallation(session, "3.1").contains("Proxy: Unavailable"));
            healthProxy.stop(0);
            setConfig(fixture.database, "BrowserRoomBridgeURLTX=https://bridge.example.invalid");
            assertTrue(PlaceLoggerVersionReport.describeInstallation(session, "3.1").contains("Proxy: Unavailable"));

            // With two template files and two config files present, every line except the ITS
            // version becomes Unavailable; removing the template files leaves the template line
            // Unavailable.
            Files.copy(fixture.database.resolve("SharedFields/TemplateVersionNumber.properties"),
              fixture.database.resolve("SharedFields/TemplateVersionNumber2.properties"));
            Files.copy(fixture.database.resolve("ConfigView/ConfigSettings.properties"),
              fixture.database.resolve("ConfigView/ConfigSettings2.properties"));
            assertEquals("ITS version: 3.1\nInstant Web Chat Proxy: Unavailable\nDatabase template version: Unavailable"
              + "\nInstant Chat Proxy HTTP delivery: Unavailable", PlaceLoggerVersionReport.describeInstallation(session, "3.1"));
            Files.delete(fixture.database.resolve("SharedFields/TemplateVersionNumber.properties"));
            Files.delete(fixture.database.resolve("SharedFields/TemplateVersionNumber2.properties"));
            assertTrue(PlaceLoggerVersionReport.describeInstallation(session, "3.1").contains("template version: Unavailable"));
        }
    }

    private static ITAppParameters parameters(ServiceFixture fixture) {
        ITAppParameters parameters = new ITAppParameters(new Log4JWrapper(fixture.settings.toString()));
        // Fails the test if the fixture's settings file can't be loaded.
        assertTrue(parameters.loadFromFile(fixture.settings.toString()));
        return parameters;
    }

    @Test
    void formatServerVersionForms() {
        // The second dot-separated field becomes the build, a local prefix gives a local build,
        // and a build string without a number leaves only the version.
        assertEquals("3.1 (build 512)", PlaceLoggerVersionReport.formatServerVersion("3.1", "azure.512.7"));
        assertEquals("3.1 (local build 12)", PlaceLoggerVersionReport.formatServerVersion("3.1", "local.12"));
        assertEquals("3.1", PlaceLoggerVersionReport.formatServerVersion("3.1", "nightly"));
    }

    @Test
    void proxyStartupPreferenceValues() throws Exception {
        Path database = ServiceFixture.copyDatabase(directory);
        // Opens the copy by path with an empty server name.
        lotus.domino.Database db = NotesFactory.createSession().getDatabase("", database.toString());
        // An absent setting and an empty value both mean start; 0 means don't start, and yes is
        // rejected.
        assertTrue(WebPlaceProxyStartup.readProxyStartupPreference(db));
        setConfig(database, "BrowserRoomProxyAutoStartTX=");
        assertTrue(WebPlaceProxyStartup.readProxyStartupPreference(db));
        setConfig(database, "BrowserRoomProxyAutoStartTX=0");
        assertFalse(WebPlaceProxyStartup.readProxyStartupPreference(db));
        setConfig(database, "BrowserRoomProxyAutoStartTX=yes");
        assertThrows(IllegalStateException.class, () -> WebPlaceProxyStartup.readProxyStartupPreference(db));
        Files.copy(database.resolve("ConfigView/ConfigSettings.properties"), database.resolve("ConfigView/Other.properties"));
        setConfig(database, "BrowserRoomProxyAutoStartTX=1");
        // Once a second properties file sits in ConfigView the read throws even after a 1 is
        // appended, and it also throws when the folder is gone.
        assertThrows(IllegalStateException.class, () -> WebPlaceProxyStartup.readProxyStartupPreference(db));
        Files.delete(database.resolve("ConfigView/ConfigSettings.properties"));
        Files.delete(database.resolve("ConfigView/Other.properties"));
        Files.delete(database.resolve("ConfigView"));
        assertThrows(IllegalStateException.class, () -> WebPlaceProxyStartup.readProxyStartupPreference(db));
    }
}
