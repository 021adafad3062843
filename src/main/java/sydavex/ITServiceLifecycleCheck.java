/*
 * Adapts ItsServiceLifecycle, built around an offline check on the first argument, to the service
 * wrapper's listener calls.
 */
package sydavex;

import org.tanukisoftware.wrapper.WrapperListener;
import org.tanukisoftware.wrapper.WrapperManager;

public class ITServiceLifecycleCheck implements WrapperListener
{
    private ItsServiceLifecycle m_lifecycle = null;

    public Integer start( String[] args )
    {
        try {
            m_lifecycle = new ItsServiceLifecycle( new ItsOfflineServiceCheck( args[0] ) );
            m_lifecycle.start();
            // null tells the wrapper start succeeded; any exception is printed and returns 1.
            return null;
        }
        catch ( Exception e ) {
            e.printStackTrace( System.err );
            return 1;
        }
    }

    public int stop( int exitCode )
    {
        try {
            if ( m_lifecycle != null ) {
                m_lifecycle.stop();
            }
            return exitCode;
        }
        catch ( Exception e ) {
            e.printStackTrace( System.err );
            // A failed stop never reports 0: exit code 0 becomes 1, and any other code is kept.
            return exitCode == 0 ? 1 : exitCode;
        }
    }

    public void controlEvent( int event )
    {
        // 200: Ctrl+C, 201: close, 203: system shutdown
        if ( !WrapperManager.isControlledByNativeWrapper()
          && ( event == 200 || event == 201 || event == 203 ) ) {
            // Stops the lifecycle here and passes its exit code on to WrapperManager.
            WrapperManager.stop( stop( 0 ) );
        }
    }
}
