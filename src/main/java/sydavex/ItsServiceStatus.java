/*
 * Publishes the process's startup state as a small properties file that is replaced atomically on
 * every change. initialize must run first: it resolves the destination, hashes the archives that
 * supplied this class and the log4j Logger class, and writes STARTING. Until initialize has run,
 * write does nothing. Later calls report new states with the same hashes.
 */
package sydavex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Properties;

import org.apache.log4j.Logger;

/** Status file exported by the ITS process once initialized. */
final class ItsServiceStatus {
    private static Path destination;
    private static String applicationSha256 = "";
    private static String loggingSha256 = "";

    private ItsServiceStatus() {
    }

    static synchronized void initialize(String propertiesFile) throws IOException {
        String configured = System.getProperty("its.service.statusFile", "");
        // Without its.service.statusFile, the file goes into a logs folder beside the properties
        // file; for example, a properties file in C:\its gives
        // C:\its\logs\its-service-status.properties. The folder must already exist.
        destination = configured.isEmpty()
          ? Paths.get(propertiesFile).toAbsolutePath().getParent().resolve("logs/its-service-status.properties")
          : Paths.get(configured).toAbsolutePath();
        if (!Files.isDirectory(destination.getParent())) {
            throw new IOException("Provision the service log directory before starting ITS.");
        }
        applicationSha256 = hashLoadedClass(ItsServiceStatus.class);
        loggingSha256 = hashLoadedClass(Logger.class);
        write("STARTING");
    }

    private static String hashLoadedClass(Class<?> type) throws IOException {
        try {
            Path source = Paths.get(type.getProtectionDomain().getCodeSource().getLocation().toURI());
            // A class loaded from a directory instead of a jar yields an empty hash rather than a
            // failure.
            if (!Files.isRegularFile(source)) {
                return "";
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = Files.newInputStream(source)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    digest.update(buffer, 0, count);
                }
            }
            StringBuilder value = new StringBuilder();
            for (byte item : digest.digest()) {
                // Each of the 32 digest bytes becomes two lowercase hex digits, giving a
                // 64-character string; the mask turns each signed byte into 0 to 255 before
                // formatting.
                value.append(String.format("%02x", item & 0xff));
            }
            return value.toString();
        } catch (Exception exception) {
            throw new IOException("Cannot identify the loaded ITS application.", exception);
        }
    }

    static synchronized void write(String state) throws IOException {
        if (destination == null) {
            return;
        }
        Properties properties = new Properties();
        properties.setProperty("state", state);
        properties.setProperty("applicationSha256", applicationSha256);
        properties.setProperty("loggingSha256", loggingSha256);
        // Keeps only the part of the runtime name before @, which on common JVMs is the process
        // id; for example, 4242@host gives 4242.
        properties.setProperty("process", ManagementFactory.getRuntimeMXBean()
          .getName().split("@", 2)[0]);
        properties.setProperty("jvmStartMillis", Long.toString(
          ManagementFactory.getRuntimeMXBean().getStartTime()));
        properties.setProperty("updatedMillis", Long.toString(System.currentTimeMillis()));
        // The temporary file is created in the destination's own folder so the move stays on one
        // file system and can be atomic; readers see either the old file or the new one, never a
        // partial write.
        Path temporary = Files.createTempFile(destination.getParent(), "its-status-", ".tmp");
        try {
            try (OutputStream output = Files.newOutputStream(temporary)) {
                properties.store(output, "ITS startup status; no capture/history claim");
            }
            Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING,
              StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move the temporary file is already gone and this does nothing;
            // after a failure it removes the leftover.
            Files.deleteIfExists(temporary);
        }
    }
}
