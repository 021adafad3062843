/*
 * Loads the service settings from a Java properties file into typed fields and hands them out
 * through getters. loadFromFile reads the file, then converts each key with one of four helpers:
 * readText trims, readRequired rejects blank values, readNumber parses an int and readFlag accepts
 * only true or false. Any bad value becomes an IllegalArgumentException, which loadFromFile turns
 * into a logged error and a false result. The place watcher password comes from a protected
 * credential file, an environment variable or the file itself, and dumpAppParametersToLog writes
 * every setting with the password masked.
 */
package sydavex;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ITAppParameters
{
    private static final String className = ITAppParameters.class.getName();
    /**
     * Used only to report a file that can't be read or holds invalid settings;
     * dumpAppParametersToLog takes its own logger.
     */
    private Log4JWrapper logger = null;

    /**
     * Each initialized field below is the default that loadFromFile keeps when its key is absent;
     * the server name, user name and database name have none because they are required.
     */
    private String m_sametimeServerName;
    private int m_sametimeServerPort = 1533;
    private String m_sametimeClientID = "";
    private String m_placeWatcherUserName;
    private String m_placeWatcherPassword;
    private int m_placeWatcherServerLoggingPriority = -1;
    private int m_monitorPlaceFlag = 1;
    private String m_dominoServerName = "";
    private String m_dominoDatabaseName;
    private boolean m_consoleOutputTurnedOn = false;
    private int m_logDebugLevel = 0;
    private boolean m_createDebug = false;
    private boolean m_createInformation = true;
    private boolean m_createError = true;
    private boolean m_createException = true;

    public ITAppParameters( Log4JWrapper logger )
    {
        this.logger = logger;
    }

    /**
     * Returns true when every setting was read. Fields are assigned in order, so when a setting
     * fails, those read before it hold new values and those after it keep their old ones, and the
     * object then mixes both.
     */
    public boolean loadFromFile( String path )
    {
        Properties properties = new Properties();
        // try-with-resources closes the stream even when load fails; a missing file surfaces here
        // as an IOException.
        try ( InputStream input = new FileInputStream( path ) ) {
            properties.load( input );
        }
        catch ( IOException e ) {
            logger.writeToErrorFile( 10, "Error", className, "Cannot read the settings file " + path + " | " + e.getMessage() );
            return false;
        }
        // The catch below receives the exceptions the read helpers throw for missing, non-numeric
        // or non-boolean values.
        try {
            m_sametimeServerName = readRequired( properties, "ITSAMETIMESERVERNAME" );
            m_sametimeServerPort = readNumber( properties, "ITSAMETIMESERVERPORT", m_sametimeServerPort );
            m_sametimeClientID = readText( properties, "ITSAMETIMECLIENTID", m_sametimeClientID );
            m_placeWatcherUserName = readRequired( properties, "ITPLACEWATCHERUSERNAME" );
            m_placeWatcherServerLoggingPriority = readNumber( properties, "ITPLACEWATCHERSERVERLOGGINGPRIORITY", m_placeWatcherServerLoggingPriority );
            m_monitorPlaceFlag = readNumber( properties, "ITMONITORPLACEFLAG", m_monitorPlaceFlag );
            m_dominoServerName = readText( properties, "ITDOMINOSERVERNAME", m_dominoServerName );
            m_dominoDatabaseName = readRequired( properties, "ITDOMINODATABASENAME" );
            m_consoleOutputTurnedOn = readFlag( properties, "ITCONSOLEOUTPUTTURNEDON", m_consoleOutputTurnedOn );
            m_logDebugLevel = readNumber( properties, "ITLOGDEBUGLEVEL", m_logDebugLevel );
            m_createDebug = readFlag( properties, "ITCREATEDEBUG", m_createDebug );
            m_createInformation = readFlag( properties, "ITCREATEINFORMATION", m_createInformation );
            m_createError = readFlag( properties, "ITCREATEERROR", m_createError );
            m_createException = readFlag( properties, "ITCREATEEXCEPTION", m_createException );

            // The password source is picked in a fixed order: a protected credential file when
            // ItsServiceContext reports a Windows service and ITPLACEWATCHERPASSWORDFILE is set,
            // else a non-empty ITS_SAMETIME_PASSWORD environment variable, else
            // ITPLACEWATCHERPASSWORD from the file.
            String passwordFile = readText( properties, "ITPLACEWATCHERPASSWORDFILE", "" );
            String passwordVariable = System.getenv( "ITS_SAMETIME_PASSWORD" );
            if ( ItsServiceContext.isWindowsService() && !passwordFile.isEmpty() ) {
                m_placeWatcherPassword = ItsProtectedCredential.read( passwordFile );
            } else if ( passwordVariable != null && !passwordVariable.isEmpty() ) {
                m_placeWatcherPassword = passwordVariable;
            } else {
                // Read without trimming or a default, so the password is null when the key is
                // missing.
                m_placeWatcherPassword = properties.getProperty( "ITPLACEWATCHERPASSWORD" );
            }
        }
        catch ( RuntimeException e ) {
            logger.writeToErrorFile( 10, "Error", className, "Invalid settings in " + path + " | " + e.getMessage() );
            return false;
        }
        return true;
    }

    private static String readText( Properties properties, String key, String defaultValue )
    {
        // Every value is trimmed, defaults included; getProperty returns the default only when the
        // key is absent, so a key present with an empty value yields an empty string.
        return properties.getProperty( key, defaultValue ).trim();
    }

    private static String readRequired( Properties properties, String key )
    {
        // A blank or whitespace-only value counts as missing.
        String value = readText( properties, key, "" );
        if ( value.isEmpty() ) {
            throw new IllegalArgumentException( "Required setting " + key + " is missing." );
        }
        return value;
    }

    private static int readNumber( Properties properties, String key, int defaultValue )
    {
        // The default goes through Integer.toString so an absent key parses back to it, for
        // example a missing ITSAMETIMESERVERPORT yields 1533; " 42 " trims to 42 and "4x" throws.
        String value = readText( properties, key, Integer.toString( defaultValue ) );
        try {
            return Integer.parseInt( value );
        }
        catch ( NumberFormatException e ) {
            throw new IllegalArgumentException( "Setting " + key + " is not a number: " + value );
        }
    }

    private static boolean readFlag( Properties properties, String key, boolean defaultValue )
    {
        String value = readText( properties, key, Boolean.toString( defaultValue ) );
        // Comparison is exact and case-sensitive after trimming, so "TRUE", "yes" or "1" throw.
        if ( !value.equals( "true" ) && !value.equals( "false" ) ) {
            throw new IllegalArgumentException( "Setting " + key + " is not true or false: " + value );
        }
        return value.equals( "true" );
    }

    public void dumpAppParametersToLog( Log4JWrapper logger )
    {
        // Keys and values are paired in one table so each line reads Setting KEY=value; the
        // password is replaced by a fixed mask and never written.
        Object[][] settings = {
            { "ITSAMETIMESERVERNAME", m_sametimeServerName },
            { "ITSAMETIMESERVERPORT", m_sametimeServerPort },
            { "ITSAMETIMECLIENTID", m_sametimeClientID },
            { "ITPLACEWATCHERUSERNAME", m_placeWatcherUserName },
            { "ITPLACEWATCHERPASSWORD", "********" },
            { "ITPLACEWATCHERSERVERLOGGINGPRIORITY", m_placeWatcherServerLoggingPriority },
            { "ITMONITORPLACEFLAG", m_monitorPlaceFlag },
            { "ITDOMINOSERVERNAME", m_dominoServerName },
            { "ITDOMINODATABASENAME", m_dominoDatabaseName },
            { "ITCONSOLEOUTPUTTURNEDON", m_consoleOutputTurnedOn },
            { "ITLOGDEBUGLEVEL", m_logDebugLevel },
            { "ITCREATEDEBUG", m_createDebug },
            { "ITCREATEINFORMATION", m_createInformation },
            { "ITCREATEERROR", m_createError },
            { "ITCREATEEXCEPTION", m_createException },
        };
        for ( Object[] setting : settings ) {
            logger.writeToInformationFile( 10, "Information", className, "Setting " + setting[0] + "=" + setting[1] );
        }
    }

    public String getSametimeServerName()
    {
        return m_sametimeServerName;
    }

    public int getSametimeServerPort()
    {
        return m_sametimeServerPort;
    }

    public String getSametimeClientID()
    {
        return m_sametimeClientID;
    }

    public String getPlaceWatcherUserName()
    {
        return m_placeWatcherUserName;
    }

    /**
     * Can be null when the password came from a missing ITPLACEWATCHERPASSWORD key.
     */
    public String getPlaceWatcherPassword()
    {
        return m_placeWatcherPassword;
    }

    public int getPlaceWatcherServerLoggingPriority()
    {
        return m_placeWatcherServerLoggingPriority;
    }

    /**
     * The only setting that can be changed after loading.
     */
    public void setPlaceWatcherServerLoggingPriority( int placeWatcherServerLoggingPriority )
    {
        m_placeWatcherServerLoggingPriority = placeWatcherServerLoggingPriority;
    }

    public int getMonitorPlaceFlag()
    {
        return m_monitorPlaceFlag;
    }

    public String getDominoServerName()
    {
        return m_dominoServerName;
    }

    public String getDominoDatabaseName()
    {
        return m_dominoDatabaseName;
    }

    public boolean getConsoleOutputTurnedOn()
    {
        return m_consoleOutputTurnedOn;
    }

    public int getLogDebugLevel()
    {
        return m_logDebugLevel;
    }

    public boolean getCreateDebug()
    {
        return m_createDebug;
    }

    public boolean getCreateInformation()
    {
        return m_createInformation;
    }

    public boolean getCreateError()
    {
        return m_createError;
    }

    public boolean getCreateException()
    {
        return m_createException;
    }
}
