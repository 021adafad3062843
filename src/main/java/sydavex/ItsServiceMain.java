/*
 * Chooses the application for this process from its arguments, wraps it in an ItsServiceLifecycle,
 * registers a shutdown hook that stops it, and then starts it. Any failure during selection,
 * construction or start prints the stack trace and exits with status 1.
 */
package sydavex;

/** WinSW entrypoint with an offline service-check lifecycle. */
public final class ItsServiceMain {
    private ItsServiceMain() {
    }

    public static void main(String[] args) {
        try {
            final ItsServiceLifecycle.Application application;
            if (args.length == 2 && "--service-check".equals(args[0])) {
                if (!Boolean.getBoolean("its.service.diagnostics")) {
                    throw new IllegalArgumentException(
                      "Offline service checks require explicit enablement.");
                }
                application = new ItsOfflineServiceCheck(args[1]);
            } else if (args.length == 3 && "WINSW_SERVICE".equals(args[2])) {
                ItsServiceContext.markWindowsService();
                application = new ItsApplicationBootstrap(args);
            } else {
                throw new IllegalArgumentException(
                  "Expected properties-file log-file WINSW_SERVICE.");
            }
            ItsServiceLifecycle lifecycle = new ItsServiceLifecycle(application);
            // The hook is registered before start, so a JVM exit during startup still calls stop.
            // If stop fails, halt(1) ends the process, because calling System.exit from inside a
            // shutdown hook would block.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    lifecycle.stop();
                } catch (Exception exception) {
                    exception.printStackTrace(System.err);
                    Runtime.getRuntime().halt(1);
                }
            }, "ITS service cleanup"));
            lifecycle.start();
        } catch (Exception exception) {
            exception.printStackTrace(System.err);
            System.exit(1);
        }
    }
}
