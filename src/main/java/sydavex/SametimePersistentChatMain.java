/*
 * Entry point for running the application under the Java Service Wrapper or from a console. main
 * picks one of three modes: a diagnostic service check handed to WrapperManager; wrapper-managed
 * service mode, where WrapperManager later calls start and stop; or console mode, where start runs
 * directly and a shutdown hook calls stop(0). The application field is shared by start and stop
 * and is cleared once the application has stopped.
 */
package sydavex;

import org.tanukisoftware.wrapper.WrapperListener;
import org.tanukisoftware.wrapper.WrapperManager;

public class SametimePersistentChatMain implements WrapperListener {
    private ItsApplicationBootstrap application;

    private SametimePersistentChatMain() {
    }

    public static void main(String[] args) {
        try {
            // Checks run only when the its.service.diagnostics system property is true, and they
            // use their own listener instead of this controller.
            if (args.length == 2 && "--service-check".equals(args[0])) {
                if (!Boolean.getBoolean("its.service.diagnostics")) {
                    throw new IllegalArgumentException(
                      "Service checks require explicit diagnostic enablement.");
                }
                WrapperManager.start(new ITServiceLifecycleCheck(), new String[]{args[1]});
                return;
            }
            SametimePersistentChatMain controller = new SametimePersistentChatMain();
            controller.application = new ItsApplicationBootstrap(args);
            // The third argument selects wrapper mode; the service flag is set only when the
            // wrapper reports an actual service launch, not a console run under the wrapper.
            if ("JAVAWRAPPERSERVICE".equals(args[2])) {
                if (WrapperManager.isLaunchedAsService()) {
                    ItsServiceContext.markWindowsService();
                }
                WrapperManager.start(controller, args);
                return;
            }
            Runtime.getRuntime().addShutdownHook(new Thread(
              () -> controller.stop(0), "ITS console cleanup"));
            controller.application.start();
        } catch (Exception exception) {
            exception.printStackTrace(System.err);
            System.exit(1);
        }
    }

    @Override
    public Integer start(String[] args) {
        try {
            application.start();
            // Returning null tells the wrapper that startup succeeded; a non-null value becomes
            // the exit code.
            return null;
        } catch (Exception exception) {
            exception.printStackTrace(System.err);
            return 1;
        }
    }

    @Override
    public int stop(int exitCode) {
        try {
            if (application != null) {
                application.stop();
                // Clearing the field makes any repeated stop call return the exit code without
                // stopping the application again.
                application = null;
            }
            return exitCode;
        } catch (Exception exception) {
            exception.printStackTrace(System.err);
            // A cleanup failure turns an exit code of 0 into 1 but keeps an existing nonzero code.
            return exitCode == 0 ? 1 : exitCode;
        }
    }

    @Override
    public void controlEvent(int event) {
        if (!WrapperManager.isControlledByNativeWrapper()
          && (event == WrapperManager.WRAPPER_CTRL_C_EVENT
            || event == WrapperManager.WRAPPER_CTRL_CLOSE_EVENT
            || event == WrapperManager.WRAPPER_CTRL_SHUTDOWN_EVENT)) {
            WrapperManager.stop(stop(0));
        }
    }

    static void failStartup(final Log4JWrapper logger, final String message) {
        logger.setErrorLogFlag(true);
        logger.writeToErrorFile(10, "Error",
            SametimePersistentChatMain.class.getName(), message);
        // exit(1) runs the registered shutdown hooks, so a console-mode stop still happens.
        System.exit(1);
    }

    static void installFailureHandler() {
        ItsApplicationBootstrap.installFailureHandler();
    }
}
