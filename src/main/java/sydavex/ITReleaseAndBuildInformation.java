/*
 * Reports the release version and build, read once from its-release.properties on the classpath,
 * to the log or to standard output. A missing resource leaves both values empty, and a read error
 * is printed to standard error since no logger exists while the class is being initialized.
 */
package sydavex;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ITReleaseAndBuildInformation
{
    private static final String className = ITReleaseAndBuildInformation.class.getName();
    /**
     * Loaded when the class is initialized and shared by all instances and the static method.
     */
    private static final Properties m_release = loadRelease();
    private Log4JWrapper logger = null;

    public ITReleaseAndBuildInformation( Log4JWrapper logger )
    {
        this.logger = logger;
    }

    private static Properties loadRelease()
    {
        Properties release = new Properties();
        try ( InputStream input = ITReleaseAndBuildInformation.class.getResourceAsStream( "/its-release.properties" ) ) {
            if ( input != null ) {
                release.load( input );
            }
        }
        catch ( IOException e ) {
            System.err.println( "Cannot read its-release.properties: " + e );
        }
        return release;
    }

    public String getImplementationVersion()
    {
        return m_release.getProperty( "version", "" );
    }

    public String getImplementationBuild()
    {
        return m_release.getProperty( "build", "" );
    }

    private static String describeRelease()
    {
        // With version=3.1 and build=7 this gives ITS release 3.1 build 7.
        return "ITS release " + m_release.getProperty( "version", "" ) + " build " + m_release.getProperty( "build", "" );
    }

    public void displayReleaseAndBuildInformationToLog()
    {
        logger.writeToInformationFile( 10, "Information", className, describeRelease() );
    }

    public static void displayReleaseAndBuildInformationToSystemOut()
    {
        System.out.println( describeRelease() );
    }
}
