/*
 * Starts and stops the chat logging services and runs the thread that drives them. StartServices
 * opens Domino, builds a queue shared by the Sametime session and the place collection, logs into
 * Sametime and starts the monitor thread. That thread waits for login, loads the places, then
 * takes queued items one at a time, so place commands, chat lines and version reports are all
 * handled on it. cleanupForShutdown stops the thread first, then tears down places, Sametime and
 * Domino in that order.
 */
package sydavex;

import com.lotus.sametime.im.Im;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lotus.domino.Document;
import lotus.domino.NotesException;
import lotus.domino.NotesThread;
import lotus.domino.View;

import static sydavex.ITPlaceCollection.PlaceState.ENTERING;
import static sydavex.ITPlaceCollection.PlaceState.FAILED;
import static sydavex.ITPlaceCollection.PlaceState.LOGGING;
import static sydavex.ITPlaceCollection.PlaceState.STOPPED;

public class ITMasterController
{
    private static final String className = ITMasterController.class.getName();
    private Log4JWrapper logger = null;
    private ITAppParameters m_appParameters;
    /**
     * Set once sinitThread has run on the starting thread, so shutdown calls stermThread only to
     * match it.
     */
    private boolean m_notesThreadInitialized = false;
    private ITDominoSession m_dominoSession;
    private ITQueue m_placeManagerMonitorQueue;
    private ITSametimeServerSession m_sametimeSession;
    private ITPlaceCollection m_placeCollection;
    private Thread m_placeManagerMonitor;
    /**
     * Written by the shutting-down thread and read by the monitor loop, hence volatile.
     */
    private volatile boolean m_shutdownRequested = false;
    /**
     * The list last shown by a bare FORCELOGGING or STOPLOGGING command; a numbered command such
     * as FORCELOGGING2 picks from it, and it is only touched on the monitor thread.
     */
    private List<String> m_numberedPlaces = new ArrayList<String>();

    public ITMasterController( Log4JWrapper logger, ITAppParameters appParameters )
    {
        this.logger = logger;
        m_appParameters = appParameters;
    }

    /**
     * Returns false when the database did not open; the Notes thread and Domino session are
     * already set then, so cleanupForShutdown still releases them.
     */
    public boolean StartServices() throws NotesException
    {
        logger.writeToDebugFile( 0, "Debug    ", className, "Entering StartServices." );
        NotesThread.sinitThread();
        m_notesThreadInitialized = true;
        m_dominoSession = new ITDominoSession( m_appParameters, logger );
        if ( !m_dominoSession.m_dominoDB.isOpen() ) {
            logger.writeToErrorFile( 10, "Error", className, "The Domino database " + m_appParameters.getDominoDatabaseName() + " could not be opened." );
            return false;
        }
        WebPlaceProxyStartup.startProxyIfConfigured( m_dominoSession.m_dominoDB, logger );

        m_placeManagerMonitorQueue = new ITQueue();
        m_sametimeSession = new ITSametimeServerSession( m_placeManagerMonitorQueue, m_appParameters, logger );
        m_placeCollection = new ITPlaceCollection( m_sametimeSession, m_placeManagerMonitorQueue, logger );
        m_sametimeSession.loadPlaceAdminAndPlaceServiceListeners();
        m_sametimeSession.logIntoCommunity( m_appParameters.getSametimeServerName(), m_appParameters.getPlaceWatcherUserName(),
                                            m_appParameters.getPlaceWatcherPassword(), m_appParameters.getSametimeClientID() );

        // Started last, once the login request has been made; the thread itself waits until the
        // session reports it is logged in.
        m_placeManagerMonitor = new Thread( this::monitorPlaces, "ITS place manager monitor" );
        m_placeManagerMonitor.start();
        logger.writeToDebugFile( 0, "Debug    ", className, "Exiting StartServices." );
        return true;
    }

    public void cleanupForShutdown() throws Exception
    {
        logger.writeToDebugFile( 0, "Debug    ", className, "Entering cleanupForShutdown." );
        // Each step checks for null so shutdown also works after StartServices stopped partway.
        if ( m_placeManagerMonitor != null ) {
            // The flag is set before the interrupt, so the loop also stops when the interrupt
            // lands while an item is being processed; join waits until the thread has ended its
            // own Notes thread.
            m_shutdownRequested = true;
            m_placeManagerMonitor.interrupt();
            m_placeManagerMonitor.join();
        }
        if ( m_placeCollection != null ) {
            m_placeCollection.forgetAll();
        }
        if ( m_sametimeSession != null ) {
            m_sametimeSession.cleanupSametimeSession();
            m_sametimeSession.removeImServiceListeners();
            m_sametimeSession.logoutOfCommunity();
            m_sametimeSession.stopSametimeSession();
        }
        if ( m_dominoSession != null ) {
            m_dominoSession.recycle();
        }
        if ( m_notesThreadInitialized ) {
            NotesThread.stermThread();
        }
        logger.writeToDebugFile( 0, "Debug    ", className, "Exiting cleanupForShutdown." );
    }

    // the place manager monitor: the thread that works through what the Sametime session queues
    private void monitorPlaces()
    {
        // Domino calls from this thread need their own Notes initialization, undone in the finally
        // block.
        NotesThread.sinitThread();
        try {
            // Polls once a second with no time limit; an interrupt during shutdown ends the wait.
            while ( !m_sametimeSession.getLoginStatus() ) {
                Thread.sleep( 1000 );
            }
            processItem( "NEWPLACES" );
            while ( !m_shutdownRequested ) {
                // pop returns null after 60 seconds without an item, and processItem turns that
                // into a routine place check.
                processItem( m_placeManagerMonitorQueue.pop( 60000 ) );
            }
        }
        catch ( InterruptedException e ) {
            logger.writeToDebugFile( 0, "Debug    ", className, "Place manager monitor interrupted." );
        }
        finally {
            NotesThread.stermThread();
        }
    }

    /**
     * Dispatches by item type; any exception is logged so one bad item doesn't end the loop, and
     * an item of any other type fails the String cast and is logged the same way.
     */
    private void processItem( Object item )
    {
        try {
            if ( item == null ) {
                // No admin is passed, so the timed check re-enters places without sending a reply.
                checkPlaces( null );
            } else if ( item instanceof PlaceLoggerVersionReport ) {
                ( (PlaceLoggerVersionReport) item ).replyFromMonitor( m_dominoSession );
            } else if ( item instanceof String[] ) {
                m_placeCollection.saveChatEntry( m_dominoSession.m_dominoDB, (String[]) item );
            } else {
                processCommand( (String) item, m_sametimeSession.getPlaceWatcherAdminReference() );
            }
        }
        catch ( Exception e ) {
            logger.writeToExceptionFile( e, 10, "Error", className, "Place manager monitor failed | item=" + item );
        }
    }

    private void processCommand( String command, Im admin ) throws NotesException
    {
        // Exact commands are tested before the prefix forms further down, so FORCELOGGING alone
        // lists places and FORCELOGGING3 acts on number 3.
        if ( command.equals( "NEWPLACES" ) ) {
            refreshPlaces();
        } else if ( command.equals( "CHECKPLACES" ) ) {
            checkPlaces( admin );
        } else if ( command.equals( "REENTERPLACES" ) ) {
            // Every place that is not stopped is left and entered again, including ones already
            // logging.
            for ( String name : m_placeCollection.namesIn( ENTERING, LOGGING, FAILED ) ) {
                m_placeCollection.reenter( name );
            }
        } else if ( command.equals( "DUMPPLACEINFO" ) ) {
            dumpPlaceInfo();
        } else if ( command.equals( "DUMPANDREENTERPLACES" ) ) {
            dumpPlaceInfo();
            for ( String name : m_placeCollection.namesIn( FAILED ) ) {
                m_placeCollection.enter( name );
            }
        } else if ( command.equals( "DUMPANDCLEARCACHE" ) ) {
            dumpPlaceInfo();
            // All places are left and dropped, then read back from the view, so each one is
            // created and entered anew.
            m_placeCollection.forgetAll();
            refreshPlaces();
        } else if ( command.equals( "REFRESHALERTS" ) ) {
            List<String> alerts = readViewItems( "AlertsView", "AlertNameTX" );
            // The answer goes to the retrieve monitor admin rather than the place watcher admin; a
            // missing AlertsView means alerts are off.
            reply( m_sametimeSession.getRetrieveMonitorAdminReference(), alerts == null
                   ? "Alerts are not enabled on this system." : "Alerts: " + listNames( alerts ) );
        } else if ( command.equals( "VIEWSTATUS" ) ) {
            reply( admin, "Places being logged: " + listNames( m_placeCollection.namesIn( LOGGING ) ) );
        } else if ( command.equals( "FORCELOGGING" ) || command.equals( "STOPLOGGING" ) ) {
            boolean force = command.equals( "FORCELOGGING" );
            m_numberedPlaces = force ? m_placeCollection.namesIn( ENTERING, FAILED, STOPPED ) : m_placeCollection.namesIn( LOGGING );
            StringBuilder text = new StringBuilder( force ? "Places not logging:" : "Places logging:" );
            for ( int i = 0; i < m_numberedPlaces.size(); i++ ) {
                text.append( "\n" ).append( i + 1 ).append( ". " ).append( m_numberedPlaces.get( i ) );
            }
            reply( admin, text.append( "\nType the number of the place." ).toString() );
        } else if ( command.startsWith( "FORCELOGGING" ) || command.startsWith( "STOPLOGGING" ) ) {
            boolean force = command.startsWith( "FORCELOGGING" );
            String number = command.substring( force ? "FORCELOGGING".length() : "STOPLOGGING".length() );
            // The pattern accepts one to nine digits without a leading zero, so parseInt can't
            // overflow; anything else maps to 0 and is rejected. With a list [A, B, C],
            // FORCELOGGING2 enters B while FORCELOGGING02 or FORCELOGGING4 gets the no-place
            // reply.
            int index = number.matches( "[1-9][0-9]{0,8}" ) ? Integer.parseInt( number ) : 0;
            // Also the answer when no list has been shown yet, since the list then is empty.
            if ( index < 1 || index > m_numberedPlaces.size() ) {
                reply( admin, "No place has the number " + number + "." );
            } else if ( force ) {
                m_placeCollection.enter( m_numberedPlaces.get( index - 1 ) );
                reply( admin, "Entering place " + m_numberedPlaces.get( index - 1 ) + "." );
            } else {
                m_placeCollection.stop( m_numberedPlaces.get( index - 1 ) );
                reply( admin, "Stopped logging in place " + m_numberedPlaces.get( index - 1 ) + "." );
            }
        } else {
            logger.writeToWarningFile( className, "Unknown place manager command " + command );
        }
    }

    private void refreshPlaces() throws NotesException
    {
        List<String> placeNames = readViewItems( "PlacesView", "PlaceNameTX" );
        // A missing view leaves the collection as it was.
        if ( placeNames == null ) {
            logger.writeToErrorFile( 10, "Error", className, "The Domino database has no PlacesView." );
        } else {
            m_placeCollection.refresh( placeNames );
        }
    }

    private void checkPlaces( Im admin )
    {
        // Places still entering are entered again too. With three places logging and A failed, the
        // reply reads: 3 places are logging; re-entering: A.
        List<String> reentered = m_placeCollection.namesIn( ENTERING, FAILED );
        for ( String name : reentered ) {
            m_placeCollection.enter( name );
        }
        reply( admin, m_placeCollection.namesIn( LOGGING ).size() + " places are logging; re-entering: " + listNames( reentered ) );
    }

    private void dumpPlaceInfo()
    {
        // Iterates a copy from getStates, so the collection's lock isn't held while logging.
        for ( Map.Entry<String, ITPlaceCollection.PlaceState> place : m_placeCollection.getStates().entrySet() ) {
            logger.writeToInformationFile( 10, "Information", className, "Place " + place.getKey() + " | state=" + place.getValue() );
        }
    }

    /**
     * Returns null when the view doesn't exist, which callers tell apart from an empty view; the
     * view is refreshed first so recently saved documents are included.
     */
    private List<String> readViewItems( String viewName, String itemName ) throws NotesException
    {
        View view = m_dominoSession.m_dominoDB.getView( viewName );
        if ( view == null ) {
            return null;
        }
        List<String> values = new ArrayList<String>();
        view.refresh();
        for ( Document document = view.getFirstDocument(); document != null; document = view.getNextDocument( document ) ) {
            values.add( document.getItemValueString( itemName ) );
        }
        view.recycle();
        return values;
    }

    private static String listNames( List<String> names )
    {
        // For example [A, B] gives "A, B" and an empty list gives "none".
        return names.isEmpty() ? "none" : String.join( ", ", names );
    }

    private static void reply( Im admin, String text )
    {
        if ( admin != null ) {
            admin.sendText( false, text );
        }
    }
}
