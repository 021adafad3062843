/*
 * Wraps the master controller thread for the service: the constructor adds a log file and creates
 * the thread, start launches it, and stop signals it, waits for it to end and throws when its
 * cleanup failed.
 */
package sydavex;

import java.io.IOException;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class ITPersistentChatApp
{
    private static final String className = ITPersistentChatApp.class.getName();
    private Log4JWrapper logger = null;
    private ThreadStartMasterController m_masterControllerThread;

    public ITPersistentChatApp( ITAppParameters appParameters, String[] arguments, Log4JWrapper logger ) throws IOException
    {
        this.logger = logger;
        // arguments must hold at least two entries; the second is the path of an extra log file
        // added to the root logger, and a file that can't be opened throws IOException.
        Logger.getRootLogger().addAppender( new FileAppender( new PatternLayout( "%d %-5p %c - %m%n" ), arguments[1] ) );
        m_masterControllerThread = new ThreadStartMasterController( appParameters, logger );
    }

    public void start()
    {
        logger.writeToInformationFile( 10, "Information", className, "Starting the ITS services." );
        m_masterControllerThread.start();
    }

    public void stop()
    {
        logger.writeToInformationFile( 10, "Information", className, "Stopping the ITS services." );
        m_masterControllerThread.notifyThread();
        try {
            m_masterControllerThread.join();
        }
        catch ( InterruptedException e ) {
            // Restores the interrupt flag; the cleanup result is still checked afterwards.
            Thread.currentThread().interrupt();
        }
        if ( m_masterControllerThread.hasCleanupFailed() ) {
            throw new IllegalStateException( "ITS shutdown cleanup failed." );
        }
    }
}
