/*
 * Keeps the Sametime places the service logs, keyed by name, with one state per place. refresh
 * brings the set in line with a list of names, while enter, reenter and stop drive single places;
 * the PlaceListener callbacks record the outcome, and every state change goes through the same
 * lock. Each chat message is pushed onto the monitor queue as place, sender, text and timestamp,
 * and saveChatEntry later writes such a line to Domino as a ChatEntry document.
 */
package sydavex;

import com.lotus.sametime.im.Im;
import com.lotus.sametime.places.EncLevel;
import com.lotus.sametime.places.Place;
import com.lotus.sametime.places.PlaceEvent;
import com.lotus.sametime.places.PlaceListener;
import com.lotus.sametime.places.PlacesService;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesException;

public class ITPlaceCollection implements PlaceListener
{
    /**
     * enter sets ENTERING, an entered event sets LOGGING, a failed entry or a leave sets FAILED,
     * and stop sets STOPPED.
     */
    enum PlaceState { ENTERING, LOGGING, FAILED, STOPPED }

    private static final String className = ITPlaceCollection.class.getName();
    private Log4JWrapper logger = null;
    private ITSametimeServerSession m_sametimeSession;
    private ITQueue m_placeManagerMonitorQueue;
    private PlacesService m_placesService;
    private final Map<String, Place> m_places = new HashMap<String, Place>();
    // sorted by name, so every list of places is in name order
    private final TreeMap<String, PlaceState> m_states = new TreeMap<String, PlaceState>();

    public ITPlaceCollection( ITSametimeServerSession sametimeSession, ITQueue placeManagerMonitorQueue, Log4JWrapper logger )
    {
        this.logger = logger;
        m_sametimeSession = sametimeSession;
        m_placeManagerMonitorQueue = placeManagerMonitorQueue;
        m_placesService = (PlacesService) sametimeSession.getSametimeSession().getCompApi( "com.lotus.sametime.places.PlacesComp" );
    }

    public synchronized void refresh( List<String> placeNames )
    {
        // Names are copied first because forget changes the map. With known places A and B and a
        // list [B, C], A is left and forgotten, B is kept whatever its state, and C is created and
        // entered.
        for ( String name : new ArrayList<String>( m_states.keySet() ) ) {
            if ( !placeNames.contains( name ) ) {
                forget( name );
            }
        }
        for ( final String name : placeNames ) {
            if ( !m_places.containsKey( name ) ) {
                Place place = m_placesService.createPlace( name, name, EncLevel.ENC_LEVEL_DONT_CARE, 0 );
                place.addPlaceListener( this );
                // The listener only queues the line, with its receipt time in ISO-8601 UTC; the
                // Domino write happens on the monitor thread.
                place.getMyselfInPlace().addMyselfListener( event -> m_placeManagerMonitorQueue.push( new String[] {
                    name, event.getSender().getName(), event.getText(), Instant.now().toString() } ) );
                m_places.put( name, place );
                enter( name );
            }
        }
    }

    private void forget( String name )
    {
        logger.writeToInformationFile( 10, "Information", className, "Leaving place " + name + " and forgetting it." );
        m_states.remove( name );
        // State is removed before the leave, so the resulting event finds no entry and is dropped.
        m_places.remove( name ).leave( 0 );
    }

    public synchronized void forgetAll()
    {
        for ( String name : new ArrayList<String>( m_states.keySet() ) ) {
            forget( name );
        }
    }

    public synchronized void enter( String name )
    {
        // The state is set before entering; an event that arrives meanwhile waits for this lock
        // and then records LOGGING or FAILED over it.
        m_states.put( name, PlaceState.ENTERING );
        m_places.get( name ).enter();
    }

    public synchronized void reenter( String name )
    {
        m_places.get( name ).leave( 0 );
        enter( name );
    }

    public synchronized void stop( String name )
    {
        // STOPPED is set before leaving so placeChanged ignores the resulting left event.
        m_states.put( name, PlaceState.STOPPED );
        m_places.get( name ).leave( 0 );
    }

    public synchronized List<String> namesIn( PlaceState... states )
    {
        // A new list in name order; for states A=LOGGING, B=FAILED, C=ENTERING, namesIn(ENTERING,
        // FAILED) gives [B, C]. Callers can enter or leave places while walking it.
        List<String> names = new ArrayList<String>();
        for ( Map.Entry<String, PlaceState> entry : m_states.entrySet() ) {
            if ( Arrays.asList( states ).contains( entry.getValue() ) ) {
                names.add( entry.getKey() );
            }
        }
        return names;
    }

    public synchronized Map<String, PlaceState> getStates()
    {
        return new TreeMap<String, PlaceState>( m_states );
    }

    public void entered( PlaceEvent event )
    {
        placeChanged( event, PlaceState.LOGGING, "Logging place " );
    }

    public void enterFailed( PlaceEvent event )
    {
        placeChanged( event, PlaceState.FAILED, "Could not enter place " );
    }

    public void left( PlaceEvent event )
    {
        placeChanged( event, PlaceState.FAILED, "Left place " );
    }

    private synchronized void placeChanged( PlaceEvent event, PlaceState state, String message )
    {
        String name = event.getPlace().getName();
        // events of forgotten places are dropped; a stopped place stays stopped until it is forced
        if ( !m_states.containsKey( name ) || m_states.get( name ) == PlaceState.STOPPED ) {
            return;
        }
        m_states.put( name, state );
        // The reason code is logged in hex and sent to the place watcher admin when one exists.
        String text = message + name + " | reason=" + Integer.toHexString( event.getReason() );
        logger.writeToInformationFile( 10, "Information", className, text );
        Im admin = m_sametimeSession.getPlaceWatcherAdminReference();
        if ( admin != null ) {
            admin.sendText( false, text );
        }
    }

    /**
     * chatLine must hold place, sender, text and time at indexes 0 to 3, as queued by the listener
     * in refresh; the document is recycled after saving.
     */
    public void saveChatEntry( Database database, String[] chatLine ) throws NotesException
    {
        Document entry = database.createDocument();
        entry.replaceItemValue( "Form", "ChatEntry" );
        entry.replaceItemValue( "PlaceNameTX", chatLine[0] );
        entry.replaceItemValue( "SenderTX", chatLine[1] );
        entry.replaceItemValue( "TextTX", chatLine[2] );
        entry.replaceItemValue( "PostedTX", chatLine[3] );
        entry.save();
        entry.recycle();
    }
}
