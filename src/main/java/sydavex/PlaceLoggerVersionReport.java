/*
 * Builds a four-line installation report and sends it as an instant message to the recipient given
 * at construction. The server version is formatted once in the constructor. describeInstallation
 * then reads the single configuration document from the Domino database, probes the configured
 * bridge's health endpoints through a loopback HTTP proxy, and extracts the template version stamp
 * from DXL. Every lookup falls back to Unavailable on failure instead of throwing, and each Domino
 * handle is recycled in finally.
 */
package sydavex;

import com.lotus.sametime.im.Im;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lotus.domino.Base;
import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.DxlExporter;
import lotus.domino.NoteCollection;
import lotus.domino.NotesException;
import lotus.domino.View;

final class PlaceLoggerVersionReport {
    private static final String UNAVAILABLE = "Unavailable";
    /**
     * Matches a quoted attribute such as "Version: V3B1234_5678.9 extra" in exported DXL and
     * captures only the V3B token, dropping any trailing text.
     */
    private static final Pattern TEMPLATE_STAMP = Pattern.compile(
      "\"Version: (V3B[0-9]{4}_[0-9]{4}\\.[0-9]+)(?: [^\"]*)?\"");
    /**
     * Both health patterns capture a JSON string value by its key without a JSON parser. The
     * version must be 1 to 80 characters from a restricted set, and the mode must be one of three
     * known words.
     */
    private static final Pattern LIVE_VERSION = Pattern.compile(
      "\"version\"\\s*:\\s*\"([A-Za-z0-9._+-]{1,80})\"");
    private static final Pattern READY_MODE = Pattern.compile(
      "\"mode\"\\s*:\\s*\"(sametime|demo|load)\"");

    private final Im recipient;
    private final String serverVersion;

    PlaceLoggerVersionReport(Im recipient, ITReleaseAndBuildInformation releaseInformation) {
        this.recipient = recipient;
        serverVersion = formatServerVersion(
          releaseInformation.getImplementationVersion(),
          releaseInformation.getImplementationBuild());
    }

    void replyFromMonitor(ITDominoSession dominoSession) {
        recipient.sendText(false, describeInstallation(dominoSession, serverVersion));
    }

    static String formatServerVersion(String version, String build) {
        // Example: version 3.1 with build azure.512.7 gives 3.1 (build 512), build local.12 gives
        // 3.1 (local build 12), and any other build string returns the version alone.
        Matcher azureBuild = Pattern.compile("^azure\\.(\\d+)(?:\\..*)?$").matcher(build);
        if (azureBuild.matches()) {
            return version + " (build " + azureBuild.group(1) + ")";
        }
        Matcher localBuild = Pattern.compile("^local\\.(\\d+)(?:\\..*)?$").matcher(build);
        if (localBuild.matches()) {
            return version + " (local build " + localBuild.group(1) + ")";
        }
        return version;
    }

    static String describeInstallation(ITDominoSession dominoSession, String serverVersion) {
        String delivery = UNAVAILABLE, endpoint = UNAVAILABLE;
        View configView = null;
        Document descriptor = null, extra = null;
        try {
            configView = dominoSession.m_dominoDB.getView("ConfigView");
            if (configView != null) {
                configView.refresh();
                descriptor = configView.getFirstDocument();
                // The configuration is used only when the view holds exactly one document and that
                // document has the ConfigSettings form; a second document leaves both fields
                // Unavailable.
                if (descriptor != null) extra = configView.getNextDocument(descriptor);
                if (descriptor != null && extra == null
                  && "ConfigSettings".equals(descriptor.getItemValueString("Form"))) {
                    // Only the exact value domino selects Domino delivery; any other value,
                    // including an empty item, reports the self-hosted proxy.
                    delivery = "domino".equals(descriptor.getItemValueString(
                      "BrowserRoomHTTPDeliveryTX")) ? "HTTP via Domino" : "HTTP via self-hosted proxy";
                    endpoint = readProxyDescription(descriptor.getItemValueString(
                      "BrowserRoomBridgeURLTX"));
                }
            }
        } catch (Exception ignored) {
            // Any failure leaves the affected fields reported as unavailable.
        } finally {
            // Handles are recycled in reverse order of acquisition. recycle skips nulls and
            // swallows Notes errors, so one failure does not prevent the others from being
            // released.
            recycle(extra);
            recycle(descriptor);
            recycle(configView);
        }
        // The template stamp is read after the handles above are released, and it succeeds or
        // fails independently of the configuration lookup.
        return "ITS version: " + serverVersion
          + "\nInstant Web Chat Proxy: " + endpoint
          + "\nDatabase template version: " + readInstalledTemplateStamp(dominoSession)
          + "\nInstant Chat Proxy HTTP delivery: " + delivery;
    }

    private static String readInstalledTemplateStamp(ITDominoSession dominoSession) {
        NoteCollection collection = null;
        Document descriptor = null;
        DxlExporter exporter = null;
        try {
            Database database = dominoSession.m_dominoDB;
            collection = database.createNoteCollection(false);
            collection.setSelectSharedFields(true);
            // Selects the shared-field note whose title list contains TemplateVersionNumber; zero
            // matches or several matches give Unavailable instead of picking one.
            collection.setSelectionFormula("@IsMember(\"TemplateVersionNumber\"; $TITLE)");
            collection.buildCollection();
            if (collection.getCount() != 1) return UNAVAILABLE;
            descriptor = database.getDocumentByID(collection.getFirstNoteID());
            exporter = dominoSession.m_dominoSession.createDxlExporter();
            exporter.setOutputDOCTYPE(false);
            String descriptorDxl = exporter.exportDxl(descriptor);
            Matcher matcher = TEMPLATE_STAMP.matcher(descriptorDxl);
            return matcher.find() ? matcher.group(1) : UNAVAILABLE;
        } catch (Exception ignored) {
            return UNAVAILABLE;
        } finally {
            recycle(exporter);
            recycle(descriptor);
            recycle(collection);
        }
    }

    private static void recycle(Base handle) {
        if (handle == null) return;
        try {
            handle.recycle();
        } catch (NotesException ignored) {
        }
    }

    private static String readProxyDescription(String value) throws Exception {
        URI uri = new URI(value);
        // Accepts only a bare https origin: a host, an optional port, no user info, query or
        // fragment, and an empty or single-slash path. Anything else is reported as Unavailable
        // without any network call.
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
          || uri.getUserInfo() != null || uri.getRawQuery() != null
          || uri.getRawFragment() != null
          || !(uri.getPath().isEmpty() || uri.getPath().equals("/"))) {
            return UNAVAILABLE;
        }
        // The live endpoint is required for a version, and readiness is probed only after it
        // succeeds; other exceptions propagate and leave the whole endpoint Unavailable.
        String version = readHealthValue(uri, "/health/live", LIVE_VERSION);
        if (version == null) return UNAVAILABLE;
        String transport = "Transport unavailable";
        try {
            String mode = readHealthValue(uri, "/health/ready", READY_MODE);
            if ("sametime".equals(mode)) transport = "Sametime transport";
            if ("demo".equals(mode)) transport = "Local simulation";
            if ("load".equals(mode)) transport = "Isolated synthetic transport";
        } catch (IOException ignored) {
            // Readiness is optional; the transport stays reported as unavailable.
        }
        // Example result: Bridge 2.4.1 · Sametime transport, or Bridge 2.4.1 · Transport
        // unavailable when readiness failed or reported no known mode.
        return "Bridge " + version + " \u00b7 " + transport;
    }

    private static String readHealthValue(URI uri, String path, Pattern pattern) throws IOException {
        // The port comes from its.webProxy.healthPort with a default of 8792; an out-of-range
        // value yields null, which the caller reports as Unavailable.
        int port = Integer.getInteger("its.webProxy.healthPort", 8792);
        if (port < 1 || port > 65535) return null;
        Proxy loopback = new Proxy(Proxy.Type.HTTP,
          new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        HttpURLConnection connection = (HttpURLConnection) new URL(
          "http://" + uri.getRawAuthority() + path).openConnection(loopback);
        try {
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(750);
            connection.setReadTimeout(1000);
            int status = connection.getResponseCode();
            // A 503 from the readiness endpoint still has a body that names the mode, so that body
            // is read from the error stream; any other non-200 status gives null.
            boolean namedNotReady = status == 503 && path.equals("/health/ready");
            if (status != 200 && !namedNotReady) return null;
            try (InputStream input = namedNotReady
              ? connection.getErrorStream() : connection.getInputStream()) {
                if (input == null) return null;
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[512];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // Bodies over 4096 bytes are abandoned instead of truncated, so the pattern
                    // never runs on a partial document.
                    if (body.size() + count > 4096) return null;
                    body.write(buffer, 0, count);
                }
                Matcher matcher = pattern.matcher(new String(
                  body.toByteArray(), StandardCharsets.UTF_8));
                return matcher.find() ? matcher.group(1) : null;
            }
        } finally {
            // disconnect releases the connection on every path, including the early null returns.
            connection.disconnect();
        }
    }
}
