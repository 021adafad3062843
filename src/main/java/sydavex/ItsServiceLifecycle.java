/*
 * Wraps an Application so that start runs at most once and stop at most once, with both methods
 * synchronized on the lifecycle object.
 */
package sydavex;

/** Coordinates one service start and one idempotent stop. */
final class ItsServiceLifecycle {
    private final Application application;
    private boolean startAttempted;
    private boolean stopAttempted;

    interface Application {
        void start() throws Exception;
        void stop() throws Exception;
    }

    ItsServiceLifecycle(Application application) {
        this.application = application;
    }

    synchronized void start() throws Exception {
        // Starting after a stop is refused, so a shutdown that runs before startup leaves the
        // application unstarted.
        if (startAttempted || stopAttempted) {
            throw new IllegalStateException("Lifecycle already started or stopped.");
        }
        startAttempted = true;
        application.start();
    }

    synchronized void stop() throws Exception {
        if (stopAttempted) {
            return;
        }
        stopAttempted = true;
        // stop delegates only when start was attempted, and that includes a start that threw.
        if (startAttempted) {
            application.stop();
        }
    }
}
