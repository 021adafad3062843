/*
 * Thin layer over log4j: the constructor configures it from a properties file, and each write
 * method checks its own flag, logs through a logger named after the source, and echoes the line to
 * standard output when console output is on. Debug, information, error and exception writes can be
 * switched off; warnings always go out.
 */
package sydavex;

import java.util.Date;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class Log4JWrapper
{
    private boolean m_debugLogFlag = false;
    private boolean m_informationLogFlag = true;
    private boolean m_errorLogFlag = true;
    private boolean m_exceptionLogFlag = true;
    private boolean m_consoleOutputTurnedOn = false;
    /**
     * Debug writes pass only when their level is at most this value; with the default 0, only
     * level 0 or lower gets through.
     */
    private int m_debug_level = 0;

    public Log4JWrapper( String propertiesFile )
    {
        PropertyConfigurator.configure( propertiesFile );
    }

    public void writeToDebugFile( int level, String type, String source, String message )
    {
        // For example, with the level set to 2, a level 3 message is dropped even when debug
        // logging is on.
        if ( m_debugLogFlag && level <= m_debug_level ) {
            Logger.getLogger( source ).debug( message );
            writeToConsole( type, source, message );
        }
    }

    public void writeToInformationFile( int level, String type, String source, String message )
    {
        // level is ignored here and in the error and exception writes; type only shows on the
        // console line.
        if ( m_informationLogFlag ) {
            Logger.getLogger( source ).info( message );
            writeToConsole( type, source, message );
        }
    }

    public void writeToWarningFile( String source, String message )
    {
        Logger.getLogger( source ).warn( message );
        writeToConsole( "Warning", source, message );
    }

    public void writeToErrorFile( int level, String type, String source, String message )
    {
        if ( m_errorLogFlag ) {
            Logger.getLogger( source ).error( message );
            writeToConsole( type, source, message );
        }
    }

    public void writeToExceptionFile( Exception e, int level, String type, String source, String message )
    {
        if ( m_exceptionLogFlag ) {
            // The log file gets the stack trace, the console only the exception's toString.
            Logger.getLogger( source ).error( message, e );
            writeToConsole( type, source, message + " | " + e );
        }
    }

    private void writeToConsole( String type, String source, String message )
    {
        if ( m_consoleOutputTurnedOn ) {
            // Lines look like: date, type, source, a dash, then the message.
            System.out.println( new Date() + " " + type + " " + source + " - " + message );
        }
    }

    public void setDebugLogFlag( boolean debugLogFlag )
    {
        m_debugLogFlag = debugLogFlag;
    }

    public void setInformationLogFlag( boolean informationLogFlag )
    {
        m_informationLogFlag = informationLogFlag;
    }

    public void setErrorLogFlag( boolean errorLogFlag )
    {
        m_errorLogFlag = errorLogFlag;
    }

    public void setExceptionLogFlag( boolean exceptionLogFlag )
    {
        m_exceptionLogFlag = exceptionLogFlag;
    }

    public void setConsoleOutputTurnedOn( boolean consoleOutputTurnedOn )
    {
        m_consoleOutputTurnedOn = consoleOutputTurnedOn;
    }

    public boolean isConsoleOutputTurnedOn()
    {
        return m_consoleOutputTurnedOn;
    }

    public void setDebug_level( int debug_level )
    {
        m_debug_level = debug_level;
    }
}
