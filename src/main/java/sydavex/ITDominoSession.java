/*
 * Opens a Domino session and the configured database at construction and exposes both through
 * package-visible fields that callers read directly; recycle frees the database before the session
 * that created it.
 */
package sydavex;

import lotus.domino.Database;
import lotus.domino.NotesException;
import lotus.domino.NotesFactory;
import lotus.domino.Session;

public class ITDominoSession
{
    private static final String className = ITDominoSession.class.getName();
    Session m_dominoSession;
    Database m_dominoDB;

    public ITDominoSession( ITAppParameters appParameters, Log4JWrapper logger ) throws NotesException
    {
        m_dominoSession = NotesFactory.createSession();
        m_dominoDB = m_dominoSession.getDatabase( appParameters.getDominoServerName(), appParameters.getDominoDatabaseName() );
        // Logged once the database is requested, whether or not it opened; callers check isOpen
        // themselves.
        logger.writeToDebugFile( 0, "Debug    ", className, "Domino database requested | " + appParameters.getDominoDatabaseName() );
    }

    public void recycle() throws NotesException
    {
        m_dominoDB.recycle();
        m_dominoSession.recycle();
    }
}
