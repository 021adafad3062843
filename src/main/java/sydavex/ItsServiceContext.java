/*
 * Holds a process-wide flag that the entry points set once when the JVM runs under a service
 * wrapper; volatile makes the write visible to threads that read it later.
 */
package sydavex;

/** Process-level marker set only by a Windows service wrapper invocation. */
public final class ItsServiceContext {
    private static volatile boolean windowsService;

    private ItsServiceContext() {
    }

    static void markWindowsService() {
        windowsService = true;
    }

    /** Returns true only when this JVM was launched by a Windows service wrapper. */
    public static boolean isWindowsService() {
        return windowsService;
    }
}
