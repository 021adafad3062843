/*
 * Runs the master controller on its own thread. It creates the controller, starts its services,
 * publishes READY, and then waits until notifyThread requests shutdown; cleanup always runs before
 * STOPPED or FAILED is published. notifyThread is the only way to end the wait, and it interrupts
 * the thread if startup has not finished yet. A failure that was not caused by a requested
 * shutdown ends the JVM with status 1.
 */
package sydavex;

import java.io.IOException;

public class ThreadStartMasterController extends Thread {
	private Log4JWrapper logger = null;
	private static final String className = ThreadStartMasterController.class.getName();
	private static final boolean loggerInitialized = false;
	
	private ITMasterController m_masterController;
	private ITAppParameters m_appParameters;
	private volatile boolean shutdownRequested;
	private volatile boolean startupCompleted;
	private volatile boolean cleanupFailed;

	public boolean hasCleanupFailed() {
		return cleanupFailed;
	}

	public ThreadStartMasterController(ITAppParameters appParameters, Log4JWrapper logger){
	 
	 this.logger = logger;	 
	 
   	 System.out.println("Entrying: ThreadStartMasterController constructor");
	 this.logger.writeToDebugFile(0, "Debug    ", className, "Entering constructor ThreadStartMasterController. ");

	 m_appParameters = appParameters;
	 
	 System.out.println("Exiting: ThreadStartMasterController constructor");
	 this.logger.writeToDebugFile(0, "Debug    ", className, "Exiting constructor ThreadStartMasterController. ");
	 
	}

 /**
  * The flag is set under the monitor before notifyAll, so the waiting loop cannot miss the wakeup;
  * the interrupt is used only while StartServices may still be running.
  */
 public synchronized void notifyThread() {
	 shutdownRequested = true;
	 notifyAll();
	 if (!startupCompleted) {
		 interrupt();
	 }
 }

 public ITMasterController getITMasterController() {
	 return m_masterController;
 }

public void run() {
	int exitCode = 0;
	try {
		m_masterController = createMasterController();
		if (!m_masterController.StartServices()) {
			exitCode = 1;
		} else {
			// The flag is set before READY is published, so a later notifyThread wakes the wait
			// instead of interrupting the thread.
			startupCompleted = true;
			try {
				ItsServiceStatus.write("READY");
			} catch (IOException exception) {
				logger.writeToWarningFile(className,
				  "Could not publish service readiness; installer acceptance will fail.");
			}
			synchronized (this) {
				// The loop rechecks the flag, which covers spurious wakeups and a notify that
				// arrived before the wait began.
				while (!shutdownRequested) {
					wait();
				}
			}
		}
	} catch (InterruptedException e) {
		Thread.currentThread().interrupt();
		logger.writeToWarningFile(className, "Master controller interrupted; shutting down services.");
	} catch (Exception e) {
		exitCode = 1;
		logger.writeToExceptionFile(e, 10, "Error", className,
		  "ITS master controller failed.");
	} finally {
		if (shutdownRequested) {
			// Clears any interrupt left by notifyThread so that blocking calls in the cleanup
			// below are not cut short by a pending interrupt status.
			Thread.interrupted();
		}
		if (m_masterController != null) {
			try {
				m_masterController.cleanupForShutdown();
			} catch (Exception e) {
				exitCode = 1;
				cleanupFailed = true;
				logger.writeToExceptionFile(e, 10, "Error",
				  className, "ITS shutdown cleanup failed.");
			}
		}
	}
	try {
		// This runs after cleanup, so STOPPED is published only once services have been torn down;
		// a cleanup failure publishes FAILED instead.
		ItsServiceStatus.write(exitCode != 0 ? "FAILED" : "STOPPED");
	} catch (IOException exception) {
		logger.writeToWarningFile(className, "Could not update service status during shutdown.");
	}
	if (exitCode != 0 && !shutdownRequested) {
		logger.setErrorLogFlag(true);
		logger.writeToErrorFile(10, "Error", className,
		  "ITS services failed; see the preceding error.");
		// The exit runs on a new thread because System.exit never returns, so run can finish
		// instead of blocking while the JVM shuts down.
		new Thread(() -> System.exit(1), "ITS startup failure exit").start();
	}
}

protected ITMasterController createMasterController() {
	// Protected so that a subclass can supply a different controller; it is called once, at the
	// start of run, on this thread.
	return new ITMasterController(logger, m_appParameters);
}
 
}
