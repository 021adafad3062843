/*
 * Reads a startup flag from the single configuration document reached through a Notes view and,
 * when the flag is on, asks Windows sc.exe to start a service, then logs the outcome.
 * startProxyIfConfigured calls readProxyStartupPreference and then requestWindowsProxyStart, and
 * turns every exception into an error-log entry instead of passing it to the caller.
 */
package sydavex;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesException;
import lotus.domino.View;

final class WebPlaceProxyStartup {
	private static final String STARTUP_FIELD = "BrowserRoomProxyAutoStartTX";
	private static final String WINDOWS_SERVICE_NAME = "InstantITSWebBridge";
	private static final int SERVICE_ALREADY_RUNNING = 1056;
	private static final String LOG_SOURCE = WebPlaceProxyStartup.class.getName();

	private WebPlaceProxyStartup() {
	}

	static void startProxyIfConfigured(Database database, Log4JWrapper logger) {
		try {
			if (!readProxyStartupPreference(database)) {
				logger.writeToInformationFile(
						0,
						"Info",
						LOG_SOURCE,
						"Web Place Proxy automatic startup is disabled in Application Configuration.");
				return;
			}

			final String result = requestWindowsProxyStart();
			logger.writeToInformationFile(
					0,
					"Info",
					LOG_SOURCE,
					result);
		} catch (InterruptedException exception) {
			// Restores the interrupt flag that catching the exception cleared, so code further up
			// can still see the interruption.
			Thread.currentThread().interrupt();
			logger.writeToErrorFile(
					0,
					"Error",
					LOG_SOURCE,
					"Interrupted while requesting Web Place Proxy startup.");
		} catch (Exception exception) {
			logger.writeToErrorFile(
					0,
					"Error",
					LOG_SOURCE,
					"Web Place Proxy startup: " + exception.getMessage());
		}
	}

	/**
	 * Returns true for an empty or "1" value and false for "0". Any other value throws, so "yes"
	 * fails instead of defaulting. A missing view, an empty view, or anything but exactly one
	 * ConfigSettings document also throws.
	 */
	static boolean readProxyStartupPreference(Database database) throws NotesException {
		View view = database.getView("ConfigView");
		if (view == null) {
			throw new IllegalStateException("ConfigView is missing.");
		}

		Document first = null;
		Document second = null;
		try {
			view.refresh();
			first = view.getFirstDocument();
			if (first == null) {
				throw new IllegalStateException("No ConfigSettings document.");
			}

			second = view.getNextDocument(first);
			// Fetching a second document detects extra entries in the view.
			if (second != null || !"ConfigSettings".equals(first.getItemValueString("Form"))) {
				throw new IllegalStateException("Expected exactly one ConfigSettings document.");
			}

			final String value = first.getItemValueString(STARTUP_FIELD);
			if (value.isEmpty() || "1".equals(value)) {
				return true;
			}
			if ("0".equals(value)) {
				return false;
			}
			throw new IllegalStateException("Invalid Web Place Proxy startup setting.");
		} finally {
			// Releases the handles in reverse order. The view is recycled even when a check above
			// threw.
			if (second != null) {
				second.recycle();
			}
			if (first != null) {
				first.recycle();
			}
			view.recycle();
		}
	}

	private static String requestWindowsProxyStart() throws IOException, InterruptedException {
		// Builds the path from SystemRoot, so sc.exe is not looked up through PATH.
		final File sc = new File(System.getenv("SystemRoot"), "System32/sc.exe");
		final Process process = new ProcessBuilder(sc.getAbsolutePath(), "start", WINDOWS_SERVICE_NAME)
				.redirectErrorStream(true)
				.redirectOutput(new File("NUL"))
				.start();
		try {
			if (!process.waitFor(10, TimeUnit.SECONDS)) {
				throw new IOException("Timed out waiting for Windows Service Control Manager.");
			}

			final int exitCode = process.exitValue();
			// An already running service counts as success and is logged as information.
			if (exitCode == SERVICE_ALREADY_RUNNING) {
				return "Web Place Proxy is already running.";
			}
			if (exitCode != 0) {
				throw new IOException("Windows could not start " + WINDOWS_SERVICE_NAME
						+ " (SCM error " + exitCode + ").");
			}
			return "Windows accepted the Web Place Proxy start request.";
		} finally {
			// The process can still be alive after a timeout or an interrupted wait. The forced
			// kill stops sc.exe from lingering.
			if (process.isAlive()) {
				process.destroyForcibly();
			}
		}
	}
}
