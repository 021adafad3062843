/*
 * Turns the three command-line arguments into a configured ITPersistentChatApp and delegates start
 * and stop to it. The constructor validates the argument count, loads the properties through
 * ITAppParameters and insists on a non-empty Sametime password. It then applies the logging flags,
 * writes release and parameter details, and records service readiness. Any invalid input throws
 * IllegalArgumentException before the application object exists, so nothing is started.
 */
package sydavex;

import java.io.IOException;

import org.apache.log4j.Logger;

final class ItsApplicationBootstrap implements ItsServiceLifecycle.Application {
    private final ITPersistentChatApp application;

    ItsApplicationBootstrap(String[] arguments) throws IOException {
        if (arguments.length != 3) {
            throw new IllegalArgumentException("Usage: properties-file log-file mode");
        }
        // Argument 0 feeds both the logger and the parameter loader. All three arguments are
        // passed on to the application.
        Log4JWrapper logger = new Log4JWrapper(arguments[0]);
        // Installed before the rest of the setup, so failures on any later thread are logged.
        installFailureHandler();
        ITAppParameters parameters = new ITAppParameters(logger);
        if (!parameters.loadFromFile(arguments[0])) {
            throw new IllegalArgumentException("Invalid ITS configuration; services were not started.");
        }
        if (parameters.getPlaceWatcherPassword() == null || parameters.getPlaceWatcherPassword().isEmpty()) {
            throw new IllegalArgumentException("Sametime password is required. Supply ITS_SAMETIME_PASSWORD or ITPLACEWATCHERPASSWORD.");
        }
        logger.setConsoleOutputTurnedOn(parameters.getConsoleOutputTurnedOn());
        logger.setDebug_level(parameters.getLogDebugLevel());
        logger.setDebugLogFlag(parameters.getCreateDebug());
        logger.setInformationLogFlag(parameters.getCreateInformation());
        logger.setErrorLogFlag(parameters.getCreateError());
        logger.setExceptionLogFlag(parameters.getCreateException());
        new ITReleaseAndBuildInformation(logger)
            .displayReleaseAndBuildInformationToLog();
        if (!logger.isConsoleOutputTurnedOn()) {
            ITReleaseAndBuildInformation.displayReleaseAndBuildInformationToSystemOut();
        }
        // A negative priority becomes 999, for example -1 is replaced by 999.
        if (parameters.getPlaceWatcherServerLoggingPriority() < 0) {
            parameters.setPlaceWatcherServerLoggingPriority(999);
        }
        parameters.dumpAppParametersToLog(logger);
        // A readiness-record failure only produces a warning, and startup continues.
        try {
            ItsServiceStatus.initialize(arguments[0]);
        } catch (IOException exception) {
            logger.writeToWarningFile(getClass().getName(),
                "Service readiness record is unavailable; verify the service log directory.");
        }
        application = new ITPersistentChatApp(parameters, arguments, logger);
    }

    @Override
    public void start() {
        application.start();
    }

    @Override
    public void stop() {
        application.stop();
    }

    static void installFailureHandler() {
        // Replaces any JVM-wide default handler. It logs through log4j and also prints the stack
        // trace to standard error.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            Logger.getLogger(ItsApplicationBootstrap.class)
                .error("Unhandled thread failure | thread=" + thread.getName(), throwable);
            throwable.printStackTrace(System.err);
        });
    }
}
