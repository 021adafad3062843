/*
 * Reads a protected credential file by running a bundled PowerShell script under the current
 * process identity, and returns the script's standard output as UTF-8 text. read first checks the
 * file and loads the script resource. It then launches powershell.exe from the system directory
 * with the file path in an environment variable, waits up to 20 seconds and reads at most 1024
 * bytes of output. readBounded enforces the size limit on both the script and the output.
 */
package sydavex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

final class ItsProtectedCredential {
    private ItsProtectedCredential() {
    }

    static String read(String path) {
        Process process = null;
        byte[] output = null;
        try {
            Path credential = Paths.get(path);
            if (!credential.isAbsolute() || !Files.isRegularFile(credential)
              || Files.size(credential) > 32768) {
                throw new IllegalArgumentException("Invalid protected credential file.");
            }
            // SystemRoot serves as the Windows check, and it also anchors powershell.exe to an
            // absolute path instead of a PATH lookup.
            String root = System.getenv("SystemRoot");
            if (root == null) {
                throw new IllegalStateException("Protected credentials require Windows.");
            }
            Path powerShellDir = Paths.get(root, "System32", "WindowsPowerShell", "v1.0");
            String script;
            try (InputStream scriptStream = ItsProtectedCredential.class
              .getResourceAsStream("/Read-ServiceCredential.ps1")) {
                if (scriptStream == null) {
                    throw new IllegalStateException("Credential reader resource is missing.");
                }
                script = new String(readBounded(scriptStream, 32768), StandardCharsets.UTF_8);
            }
            // -EncodedCommand takes Base64 of the UTF-16LE script text, so the whole script passes
            // as one argument without command-line quoting.
            String encodedScript = Base64.getEncoder()
              .encodeToString(script.getBytes(StandardCharsets.UTF_16LE));
            ProcessBuilder builder = new ProcessBuilder(powerShellDir
              .resolve("powershell.exe").toString(), "-NoProfile", "-NonInteractive",
              "-EncodedCommand", encodedScript);
            // The file path reaches the script only through this variable, and PSModulePath is
            // replaced with the system module folder so the child does not pick up modules from
            // other locations.
            builder.environment().put("ITS_SERVICE_DPAPI_FILE", credential.toString());
            builder.environment().put("PSModulePath", powerShellDir.resolve("Modules").toString());
            process = builder.start();
            // A timeout and a nonzero exit are reported the same way; in both cases the child is
            // killed in finally.
            if (!process.waitFor(20, TimeUnit.SECONDS) || process.exitValue() != 0) {
                throw new IllegalStateException(
                  "Protected credential could not be read under the service identity.");
            }
            output = readBounded(process.getInputStream(), 1024);
            if (output.length == 0) {
                throw new IllegalStateException("Protected credential is empty.");
            }
            // The String is built before finally zeroes the byte array, so the returned value is
            // not affected by the wipe.
            return new String(output, StandardCharsets.UTF_8);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Protected credential read was interrupted.");
        } catch (Exception exception) {
            throw new IllegalStateException(
              "Protected credential could not be read. Check its path, ACL and machine identity.");
        } finally {
            if (output != null) {
                Arrays.fill(output, (byte) 0);
            }
            if (process != null) {
                process.destroyForcibly();
                try {
                    process.getInputStream().close();
                    process.getErrorStream().close();
                    process.getOutputStream().close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Example: with maxBytes 1024, reads of 1000 and then 100 bytes give 1100 > 1024, which throws
     * before the second chunk is written, so the result never exceeds maxBytes. An empty stream
     * returns an empty array.
     */
    private static byte[] readBounded(InputStream stream, int maxBytes) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            int count;
            while ((count = stream.read(buffer)) != -1) {
                if (output.size() + count > maxBytes) {
                    throw new IOException("Credential reader output exceeds its bound.");
                }
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        } finally {
            Arrays.fill(buffer, (byte) 0);
        }
    }
}
