/*
 * Runs one Sametime client session that logs into a community server and gives admins an
 * instant-message command interface. The constructor builds and starts the STSession, then
 * registers for login and service events. A login has to be started separately with
 * logIntoCommunity. The loggedIn callback sets the volatile login flag and starts listening for
 * incoming IMs. Each IM conversation gets a help menu, and its text commands become strings or
 * report objects on m_placeManagerMonitorQueue for another thread to process. A loggedOut callback
 * with a non-zero reason logs in again with the stored credentials; a zero reason detaches the
 * community listeners.
 */
package sydavex;

import com.lotus.sametime.community.CommunityService;
import com.lotus.sametime.community.LoginEvent;
import com.lotus.sametime.community.LoginListener;
import com.lotus.sametime.community.ServiceEvent;
import com.lotus.sametime.community.ServiceListener;
import com.lotus.sametime.core.comparch.DuplicateObjectException;
import com.lotus.sametime.core.comparch.STSession;
import com.lotus.sametime.core.types.STUser;
import com.lotus.sametime.core.util.connection.Connection;
import com.lotus.sametime.core.util.connection.HttpConnection;
import com.lotus.sametime.core.util.connection.SocketConnection;
import com.lotus.sametime.im.Im;
import com.lotus.sametime.im.ImEvent;
import com.lotus.sametime.im.ImListener;
import com.lotus.sametime.im.ImServiceListener;
import com.lotus.sametime.im.InstantMessagingService;
import com.lotus.sametime.places.PlacesService;
import com.lotus.sametime.places.PlacesServiceEvent;
import com.lotus.sametime.places.PlacesServiceListener;

import java.util.Date;

public class ITSametimeServerSession
    implements ImListener, 
               ImServiceListener,
               ServiceListener,
               LoginListener,
               PlacesServiceListener
{
    private Log4JWrapper logger = null;
    private static final String className = ITSametimeServerSession.class.getName();
    
    private ITReleaseAndBuildInformation m_releaseAndBuildInformation;
    
    private STSession m_session;      /* The Sametime session object */
    private CommunityService m_communityService;  /* The Sametime CommunityService component */
    private STUser m_user;                        /* The Sametime user */
    /**
     * The IM conversation that currently receives place watcher admin messages. It is replaced by
     * whichever conversation most recently opened an IM or sent a registering command, and it is
     * set to null by unregisterplacewatcher.
     */
    private Im m_placeWatcherAdminReference;
    /**
     * Set only by the registerplacewatcher and refreshalerts commands. unregisterplacewatcher does
     * not clear it, so it keeps the last conversation that registered.
     */
    private Im m_retrieveMonitorAdminReference;
    
    // a boolean set by the Sametime callbacks indicating whether or not
    // this session is logged into the Server.  The boolean
    // variable is volatile since we will never know which thread will update
    // it.
    private volatile boolean m_isLoggedIn;

    /**
     * Starts true and is cleared by the first processLoggedIn call.
     */
    private boolean m_firstLogin = true;
    /**
     * Tracks Places service availability. It starts true and is toggled by the two
     * PlacesServiceEvent callbacks.
     */
    private boolean placeServiceStatus = true;

    // The Sametime PlacesService component
    private PlacesService m_placesService;
    /**
     * Stays null if initSametime failed, which is why the IM listener methods test it before use.
     */
    private InstantMessagingService m_ImService;
    /**
     * The hand-off point to the place maintenance thread. This class pushes command strings such
     * as "NEWPLACES" and PlaceLoggerVersionReport objects onto it and never reads from it.
     */
    private  ITQueue m_placeManagerMonitorQueue;
    private int num_times_called=0;
    
    private ITPlaceCollection m_knownPlaceCollection=null;

    /**
     * The default of 1 is always overwritten in the constructor from the application parameters.
     */
    private int m_monitorWhatFlag = 1;
    
    // AppParameter object
    protected ITAppParameters m_ITAppParameters;    
    private boolean firstTimePlaceServiceListeners = false;
    
    
    /**
     * The host, login name, password and client ID are kept after logIntoCommunity so that
     * processLoggedOut can log in again with exactly the same values.
     */
    private String m_host=null;
    private String m_loginName=null;
    private String m_loginPassword=null;
    private String m_clientID=null;
    /**
     * Socket port for the primary connection, read once in the constructor.
     */
    private int m_sametimePort;
    
    public Object m_sendDatalockObject = new Object();
    
    /**
     * Holds the command awaiting a follow-up reply: an empty string, "FORCELOGGING" or
     * "STOPLOGGING". There is one value per session, not per conversation, so a reply from any IM
     * conversation answers the pending request.
     */
    private String currentSelection = new String();
	
    /**
     * Reads the settings, builds the release information and calls initSametime. No login happens
     * here; the caller must invoke logIntoCommunity afterwards.
     */
    public ITSametimeServerSession( ITQueue placeManagerMonitorQueue, ITAppParameters ITAppParameters,Log4JWrapper logger )
    {
        this.logger = logger;
        
        this.logger.writeToDebugFile( 0,"Debug    ",className,"Entering constructor ITSametimeServerSession.");
        
	// not logged in until the login callback reports it
        m_isLoggedIn     = false;
        
        // queue for communication to the place maintenance thread
        m_placeManagerMonitorQueue     = placeManagerMonitorQueue;
        
        // AppParameter object
        m_ITAppParameters = ITAppParameters;
        	
	// The monitor flag is read once here; later changes to the parameters object are not seen.
	m_monitorWhatFlag = m_ITAppParameters.getMonitorPlaceFlag();
        m_sametimePort = m_ITAppParameters.getSametimeServerPort();
        
        m_releaseAndBuildInformation = new ITReleaseAndBuildInformation( this.logger );
        

        
      logger.writeToDebugFile( 0,"Debug    ",className,"Constructing the Sametime server session");

      // Creates the session and its components. If this fails, the component fields stay null.
      initSametime();

      logger.writeToDebugFile( 0,"Debug    ",className,"Exiting constructor ITSametimeServerSession.");

    }
    
    // initialize the Sametime server session
    void initSametime()
    {
        logger.writeToDebugFile( 0,"Debug    ",className,"Entering initSametime.");

        try {
        
            // create a STSession object, which manages the connection
            // to the Sametime server.
            m_session = new STSession("Persistent Chat Manager" + this + "\n");
          
            // Components must be loaded and the session started before getCompApi can return them
            // below.
            m_session.loadSemanticComponents(); 
          
            m_session.start(); 
          
            // load the CommunityService component from the session
            // the CommunityService object is used for managing login to the sametime server
            m_communityService = (CommunityService) m_session.getCompApi("com.lotus.sametime.community.STBase");
          
            // attach the listeners
            m_communityService.addLoginListener(this);
            // Both listeners are registered before any login so that the first loggedIn or
            // loggedOut event reaches this object.
            m_communityService.addServiceListener(this);

            //Get the PlacesService component
            m_placesService = (PlacesService) m_session.getCompApi("com.lotus.sametime.places.PlacesComp");
          	
            // Get the IM service component
            m_ImService = (InstantMessagingService) m_session.getCompApi("com.lotus.sametime.im.ImComp");
                  	
          
        } // try 
        catch (DuplicateObjectException ex) { 
            logger.writeToDebugFile( 0,"Debug    ",className,"EXCEPTION DuplicateObjectException.");
        }

        logger.writeToDebugFile( 0,"Debug    ",className,"Entering initSametime.");
        
    } 
    
    public Im getPlaceWatcherAdminReference()
    {
        return m_placeWatcherAdminReference;        
    }
    
    public void setPlaceWatcherAdminReference(Im ImAdminReference)
    {
        m_placeWatcherAdminReference=ImAdminReference;       
    }    

    public Im getRetrieveMonitorAdminReference()
    {
        return m_retrieveMonitorAdminReference;        
    }
    
    public void setRetrieveMonitorAdminReference(Im ImAdminReference)
    {
        m_retrieveMonitorAdminReference=ImAdminReference;       
    }    


    
    /**
     * Reads the volatile flag written by the login callbacks on Sametime threads. It is true only
     * between a loggedIn and the next loggedOut.
     */
    public boolean getLoginStatus()
    {
        return m_isLoggedIn;
    }
    
    // log in to the sametime community service
    public void logIntoCommunity(String host,String loginName,String loginPassword,String clientID)
    {
        logger.writeToDebugFile( 0,"Debug    ",className,"Entering loginIntoCommunity. " + host + " " + loginName);
        
        // With 90 seconds, each connection below gets a timeout of 90 * 1000 = 90000 ms.
        int timeoutSeconds = 90;
          
        // A direct socket on the configured port is listed first, and HTTP on port 80 second as
        // the alternative transport.
        Connection[] connections =
        {
          new SocketConnection(m_sametimePort, timeoutSeconds * 1000),
          new HttpConnection(80, timeoutSeconds * 1000)
        };
        
        // Connectivity has to be set before loginByPassword, because the login uses these
        // connections.
        m_communityService.setConnectivity( connections );

        // get the login information for the sametime server
        m_host = host;
        m_loginName = loginName;
        m_loginPassword = loginPassword;
        m_clientID = clientID;
        
        // enable the automatic reconnect
        m_communityService.enableAutomaticReconnect( 100, 60L );
        
        // The login result is not returned here; it arrives later through loggedIn or loggedOut on
        // a Sametime thread.
        m_communityService.loginByPassword(m_host,m_loginName, m_loginPassword);   

        try {
        	// The values "", "na" and "null", in any case, mean no login type is set. For example,
        	// "NA" only logs a message. A null clientID throws NullPointerException here, and the
        	// catch below logs it as invalid.
        	if ( m_clientID.equalsIgnoreCase("") ) {
        		logger.writeToDebugFile( 0,"Debug    ",className,"Failed to use clientID is null");
        	} else if ( m_clientID.equalsIgnoreCase("na") ) {
        		logger.writeToDebugFile( 0,"Debug    ",className,"Failed to use clientID is na");
        	} else if ( m_clientID.equalsIgnoreCase("null") ) {
        		logger.writeToDebugFile( 0,"Debug    ",className,"Failed to use clientID is null");
        	} else if ( m_clientID.length() < 1 ) {
        		logger.writeToDebugFile( 0,"Debug    ",className,"Failed to use clientID is null");
        	} else {
        		logger.writeToDebugFile( 0,"Debug    ",className,"We use clientID " + clientID + " to loginIntoCommunity.");
                // Any other value must parse as a Java short. "1001" gives login type 1001, while
                // "abc" or "40000" throws NumberFormatException, which is caught below and only
                // logged.
                short loginType = Short.valueOf(m_clientID);
                m_communityService.setLoginType( loginType );
        	}
        }
        catch (Exception e) {
        	logger.writeToDebugFile( 0,"Debug    ",className,"Failed to use clientID is invalid  " + e.getMessage() + " : " + e.toString());
        }
        
        logger.writeToDebugFile( 0,"Debug    ",className,"Exiting loginIntoCommunity.");
    }  
    
    // log out of the sametime community service
    public void logoutOfCommunity()
    {
        logger.writeToDebugFile( 0,"Debug    ",className,"Entering logoutOfCommunity.");
        
        // make sure we disconnect the session
        m_communityService.logout();
        
        logger.writeToDebugFile( 0,"Debug    ",className,"Exiting logoutOfCommunity.");
    }  

    // get a handle to the sametime session
    public STSession getSametimeSession()
    {
        return m_session;
    }  
    
    public int getMonitorFlag()
    {
        return m_monitorWhatFlag;
    }  

    /**
     * Not called by the constructor or the login path, so place service events are delivered only
     * after an explicit call here.
     */
    public void loadPlaceAdminAndPlaceServiceListeners()
    {
        logger.writeToDebugFile( 0,"Debug    ",className,"\t>>entrying ITSametimeAlertServerSession.loadPlaceAdminAndPlaceServiceListeners --");

        // load the place server listeners
        addPlaceServiceListener();

        logger.writeToDebugFile( 0,"Debug    ",className,"\t>>exiting ITSametimeAlertServerSession.loadPlaceAdminAndPlaceServiceListeners --");

    }

    // add listeners
    private void addPlaceServiceListener()
    {
      
        /****************************************************************/
        /* Attach a place service listener                              */
        /****************************************************************/

        logger.writeToDebugFile( 0,"Debug    ",className,"Entering addPlaceServiceListener.");
        
        // The null check covers a failed initSametime. Service availability is only logged, so the
        // listener is attached whether or not the service is up yet.
        if (m_placesService != null) {
            m_placesService.addPlacesServiceListener(this);            
        } 
        
        if (m_placesService != null) {

            if ( m_placesService.isServiceAvailable() ) {
                logger.writeToDebugFile( 0,"Debug    ",className,"\t>>entrying ITSametimeAlertServerSession.addPlaceServiceListener -- is available");
            }
            
        }

      logger.writeToDebugFile( 0,"Debug    ",className,"Exiting addPlaceServiceListener.");
    }
        

    // Remove listeners from service
    public void removePlaceServiceListeners() 
    {       
        logger.writeToDebugFile( 0,"Debug    ",className,"Entrying removePlaceServiceListeners.");
        
        // Detaches the Places listener added in addPlaceServiceListener; with a null service it
        // does nothing.
        if ( ( m_placesService != null ) ) {
            // remove the place service listener
            m_placesService.removePlacesServiceListener(this); 
       } // if
      
        logger.writeToDebugFile( 0,"Debug    ",className,"Exiting removePlaceServiceListeners.");
    }
    
    
    // add listeners
    private void addImServiceListener()
    {
      logger.writeToDebugFile( 0,"Debug    ",className,"Entering addImServiceListener.");
      
      // Runs on every processLoggedIn, so the listener is attached once per login.
      // processLoggedOut removes it, which keeps it from being registered twice after a reconnect.
      if ( m_ImService != null ) {
        // This is how we say what types of IMs we support
        m_ImService.registerImType(1);
        // listening for incoming IM services
        m_ImService.addImServiceListener(this); 
      } // if
      
      logger.writeToDebugFile( 0,"Debug    ",className,"Exiting addImServiceListener.");
    }      
    
    // Remove listeners from service
    public void removeImServiceListeners() 
    {
        logger.writeToDebugFile( 0,"Debug    ",className,"Entrying removeImServiceListeners.");
        
        if ( m_ImService != null ) {
         m_ImService.removeImServiceListener(this);  
        } // if

      
      
        logger.writeToDebugFile( 0,"Debug    ",className,"Exiting removeImServiceListeners.");
    }
    

      /**
       * Every Sametime callback funnels through here, so an Exception thrown while handling an
       * event is written to the exception log instead of propagating into the toolkit's event
       * thread. Errors are not caught.
       */
      private void runCallback(String eventName, Runnable callback)
      {
          try
          {
              callback.run();
          }
          catch(Exception e)
          {
              logger.writeToExceptionFile(e, 10, "Error", className,
                      "Sametime callback failed | event=" + eventName);
          }
      }
      
    public void loggedOut(LoginEvent e)
    {
        runCallback("loggedOut", () -> processLoggedOut(e));
    }

    /**
     * A reason of 0 is treated as a normal logout: it is logged as information and the community
     * listeners are removed. Any other reason, shown in hex (for example 0x80000001 prints as
     * 80000001), is logged as a lost connection and triggers a new login.
     */
    protected void processLoggedOut(LoginEvent e)
    {
          Date now = new Date();
          logger.writeToDebugFile( 0,"Debug    ",className,"*******************************************************************");
          logger.writeToDebugFile( 0,"Debug    ",className,"Sametime event for ITSametimeServerSession - Logged Out  [" + now.toString() + "] [" + m_loginName + "] [" + m_host + "]");
          logger.writeToDebugFile( 0,"Debug    ",className,"Sametime event for ITSametimeServerSession - Logged Out Reason [" + Integer.toHexString(e.getReason()) + "]\n");
          if(e.getReason() != 0)
          {
              logger.writeToWarningFile(className,
                      "Sametime connection lost | reason=" + Integer.toHexString(e.getReason()));
          }
          else
          {
              logger.writeToInformationFile(10, "Information", className,
                      "Sametime logged out.");
          }
          logger.writeToDebugFile( 0,"Debug    ",className,"*******************************************************************");

          // The flag is cleared before any reconnect, so getLoginStatus reports false until the
          // next loggedIn arrives.
          m_isLoggedIn = false;
          
          // remove the ImService listeners
          removeImServiceListeners();
          
          // a non-zero reason means the connection was lost, so log in again
          if(e.getReason() != 0)
          {
              logger.writeToInformationFile(10, "Information", className,
                      "Sametime reconnect requested.");
              // Runs on the callback thread. It rebuilds the connections, re-enables automatic
              // reconnect and starts a fresh login with the stored credentials.
              logIntoCommunity(m_host, m_loginName, m_loginPassword,
                      m_clientID);
          }
          else
          
          {
              logger.writeToDebugFile(0, "Debug    ", className,
                      "remove Community service listeners \n");
              // Once these listeners are removed, later login events no longer reach this object;
              // they are added again only in initSametime.
              m_communityService.removeLoginListener(this);
              m_communityService.removeServiceListener(this);
          }
    }
    
    // When we log in, we need to subscribe for some stuff.
    public void loggedIn(LoginEvent e)
    {
        runCallback("loggedIn", () -> processLoggedIn(e));
    }

    /**
     * Marks the session as logged in and starts accepting incoming IMs. This happens on every
     * login, including each reconnect after a lost connection.
     */
    protected void processLoggedIn(LoginEvent e)
    {
        	Date now = new Date();
        	logger.writeToDebugFile( 0,"Debug    ",className,"*******************************************************************");
        	logger.writeToDebugFile( 0,"Debug    ",className,"Sametime event - Logged In  [" + now.toString() + "]\n"); 
            logger.writeToDebugFile( 0,"Debug    ",className,"*******************************************************************");

            // set the logged in boolean to true
            m_isLoggedIn = true;

            // report to the log file the details of this successful connection.
            logger.writeToInformationFile( 10,"Information",className, "Sametime connected | server=" + m_host + " | account=" + m_loginName);

            // Re-registers IM type 1 and the IM service listener, which processLoggedOut removed.
            addImServiceListener();
         
            if ( m_firstLogin == true ) {
                m_firstLogin = false;
            }
    }
    
    public void imReceived(ImEvent e)
    {
        runCallback("imReceived", () -> processImReceived(e));
    }

    /**
     * Handles a new IM conversation. It sends the help text, queues a version report for the
     * maintenance thread to answer, makes this conversation the place watcher admin and queues a
     * CHECKPLACES sanity check. Only the place watcher reference is set here, not the retrieve
     * monitor reference.
     */
    protected void processImReceived(ImEvent e)
    {
            Im im = e.getIm();
            if (im != null)
            {
                im.sendText(false,"Welcome to the ITS server administrative interface.");
                m_placeManagerMonitorQueue.push(new PlaceLoggerVersionReport(im, m_releaseAndBuildInformation));
                im.sendText(false,"Type 'version' to see the ITS, proxy, template and HTTP delivery details.");
                im.sendText(false,"Type 'refresh' to ask the server to refresh the list of persistent chat rooms.");
                im.sendText(false,"If you have alerts enabled on your system, type 'refreshalerts' to ask the server to refresh the list of alerts.");
                im.sendText(false,"Type 'registerPlaceWatcher' or 'unregisterPlacewatcher' to enable/disable IM-based server monitoring");                
                im.sendText(false,"Type 'viewStatus' to get list of places in which placelogger is logging");
                im.sendText(false,"Type 'forcelogging' to start logging in a particular place");
                im.sendText(false,"Type 'stoplogging' to stop logging in a particular place");
                
                // The newest conversation replaces any earlier admin, so only the most recent one
                // receives place watcher messages.
                setPlaceWatcherAdminReference(im);

                m_placeManagerMonitorQueue.push("CHECKPLACES");       //   push task class in queue for processing
                im.sendText(false,"Now perfoming sanity check on watched places...");

                // Without this, text typed into the conversation would never reach textReceived,
                // because the service listener only reports the opening of an IM.
                im.addImListener(this);
           } else
              logger.writeToDebugFile( 6,"Debug    ",className,"Sametime event - ImReceived, but IM event is null\n");
    }
    
    public void textReceived(ImEvent e)
    {
        runCallback("textReceived", () -> processTextReceived(e));
    }

    /**
     * Matches trimmed, lower-cased text against a fixed command list, and the first match wins.
     * For example, "  Refresh " matches refresh. Most commands only queue a string for the
     * maintenance thread and acknowledge at once. The listed commands include reenterall,
     * placeinfo, reenterfailed and clearcache, which the welcome text does not mention. Text that
     * matches no command is treated as the reply to a pending forcelogging or stoplogging request
     * if one exists, and otherwise gets the unknown-request answer.
     */
    protected void processTextReceived(ImEvent e)
    {
            String msg = e.getText();
            Im im = e.getIm();
            if (msg != null)
            {
                logger.writeToDebugFile( 6,"Debug    ",className,"Sametime event - textReceived" + msg + "\n"); 

                // equalsIgnoreCase on the trimmed text has the same effect as the lower-cased
                // compareTo tests used for the other commands.
                if ( "version".equalsIgnoreCase(msg.trim()) ) {
                    m_placeManagerMonitorQueue.push(new PlaceLoggerVersionReport(im, m_releaseAndBuildInformation));
                } else
                if ( msg.trim().toLowerCase().compareTo("refresh") == 0 ) {
                    m_placeManagerMonitorQueue.push("NEWPLACES"); 
                    im.sendText(false,"Refresh request received.  Thank you");
                } else
                if ( msg.trim().toLowerCase().compareTo("reenterall") == 0 ) {
                    m_placeManagerMonitorQueue.push("REENTERPLACES"); 
                    im.sendText(false,"Reenter request received.  Thank you");
                } else
                if ( msg.trim().toLowerCase().compareTo("registerplacewatcher") == 0 ) {
                    // Registers this conversation for both kinds of admin message.
                    setPlaceWatcherAdminReference(im);
                    setRetrieveMonitorAdminReference(im);
                    im.sendText(false,"You are now registerd to receive place watcher and Retrieve Monitor admin messages.  Thank you");
                } else
                if ( msg.trim().toLowerCase().compareTo("unregisterplacewatcher") == 0 ) {
                    // Clears only the place watcher reference; the retrieve monitor reference
                    // keeps pointing at the old conversation.
                    setPlaceWatcherAdminReference(null);
                    im.sendText(false,"You are now no longer registerd to receive place watcher admin messages.  Thank you");
                }
                else
                if ( msg.trim().toLowerCase().compareTo("placeinfo") == 0 ) {
                    m_placeManagerMonitorQueue.push("DUMPPLACEINFO");
                    im.sendText(false,"place request received.  Thank you.  Requested data will be written to the information log");
                } else
                if ( msg.trim().toLowerCase().compareTo("reenterfailed") == 0 ) {
                    m_placeManagerMonitorQueue.push("DUMPANDREENTERPLACES");
                    im.sendText(false,"place request received.  Thank you.  Will attempt to enter failed places and requested data will be written to the information log");
                } else 
                if ( msg.trim().toLowerCase().compareTo("clearcache") == 0 ) {
                    m_placeManagerMonitorQueue.push("DUMPANDCLEARCACHE");
                    im.sendText(false,"clear Cache request received.  Thank you.  ");
                } else 
                if ( msg.trim().toLowerCase().compareTo("refreshalerts") == 0 ) {
                    m_placeManagerMonitorQueue.push("REFRESHALERTS"); 
                    // Alert refresh also claims both admin references, so the results come back to
                    // the requester.
                    setPlaceWatcherAdminReference(im);
                    setRetrieveMonitorAdminReference(im);
                    im.sendText(false, "refresh Alerts request received.  Thank you.  ");
                }
                else if(msg.trim().toLowerCase().compareTo("viewstatus") == 0) 
                {
                	// push the view status commands to the queue
                	setPlaceWatcherAdminReference(im);
                	m_placeManagerMonitorQueue.push("VIEWSTATUS"); 
                	im.sendText(false, "view Status request recieved. Thank you.  ");
                }
                else if(msg.trim().toLowerCase().compareTo("forcelogging") == 0)
                {
                	//the force logging commands are pushed onto the queue 
                	setPlaceWatcherAdminReference(im);
                	m_placeManagerMonitorQueue.push("FORCELOGGING");
                	// Arms the follow-up state, so the next message that is not itself a command
                	// is taken as the place choice.
                	currentSelection = "FORCELOGGING";
                	im.sendText(false,"force logging request recieved. Thank you.  ");
                }
                else if(msg.trim().toLowerCase().compareTo("stoplogging") == 0)
                {
                	//the stop logging commands are pushed onto the queue 
                	setPlaceWatcherAdminReference(im);
                	m_placeManagerMonitorQueue.push("STOPLOGGING");
                	currentSelection = "STOPLOGGING";
                	im.sendText(false,"stop logging request recieved. Thank you.  ");
                }
                else if ( !currentSelection.equals("")) {
	    			// the reply to a previous forcelogging/stoplogging request
	    			String choice = msg.trim().toLowerCase();
	    			if(currentSelection.equals("FORCELOGGING")){
	    				setPlaceWatcherAdminReference(im);
	    				m_placeManagerMonitorQueue.push("FORCELOGGING" + choice);
	    			}
	    			else if (currentSelection.equals("STOPLOGGING")){
	    				setPlaceWatcherAdminReference(im);
	    				m_placeManagerMonitorQueue.push("STOPLOGGING" + choice);
	    			}
		    	    currentSelection = "";
		    	    
    			}
                
                else 
                {
                    // Reached only when no forcelogging or stoplogging selection is pending.
                    im.sendText(false,"Unknown request received, no action taken");
                }

            }
            
            else
                logger.writeToDebugFile( 6,"Debug    ",className,"Sametime event - textReceived, but message is null\n");

    }

    /**
     * Data messages are only logged. Only text carries admin commands.
     */
    public void dataReceived(ImEvent e)
    {
        logger.writeToDebugFile( 6,"Debug    ",className,"Sametime event - dataReceived\n");
    }
    
        public void imOpened(ImEvent e)
    {
        logger.writeToDebugFile( 6,"Debug    ",className,"Sametime event - imOpened\n");
    }
    
    public void openImFailed(ImEvent e)
    {
        logger.writeToDebugFile( 6,"Debug    ",className,"Sametime event - openIMFailed\n");
    }
    
    public void imClosed(ImEvent e)
    {
        logger.writeToDebugFile( 6,"Debug    ",className,"Sametime event - imClosed\n");
    }

    /**
     * Community availability is only logged; unlike the Places callbacks, it changes no state.
     */
    public void serviceAvailable(ServiceEvent serviceEvent) 
    {
      logger.writeToDebugFile( 0,"Debug    ",className,"Entering Community service -serviceAvailable.");
      logger.writeToDebugFile( 0,"Info     ",className,"************** Community service is available, Start checking logins and recording *************");
      logger.writeToDebugFile( 0,"Debug    ",className,"Exiting Community service serviceAvailable.");
    }
    
    public void serviceUnavailable(ServiceEvent serviceEvent) {
        logger.writeToDebugFile( 0,"Debug    ",className,"Entering Community service - serviceUnavailable.");
        logger.writeToDebugFile( 0,"Info     ",className,"************** Community service not available *************");
        logger.writeToDebugFile( 0,"Debug    ",className,"Exiting Community service serviceUnavailable.");
    }


    /**
     * Marks the Places service as up again after a serviceUnavailable.
     */
    public void serviceAvailable(PlacesServiceEvent event) 
    {
        logger.writeToDebugFile( 0,"Debug    ",className,"Entering Place Service serviceAvailable.");
        logger.writeToDebugFile( 0,"Info     ",className,"************** place service is available, Start checking logins and recording *************");

        placeServiceStatus = true;
        
        logger.writeToDebugFile( 0,"Debug    ",className,"Exiting serviceAvailable.");
    }  
    
    /**
     * The outage is written to the error log, and the status flag is cleared.
     */
    public void serviceUnavailable(PlacesServiceEvent event) 
    {
        logger.writeToDebugFile( 0,"Debug    ",className,"Entering Place Service serviceUnavailable.");

        placeServiceStatus = false;
        
        logger.writeToErrorFile( 0,"Error    ",className,"************** place service not available *************");

        logger.writeToDebugFile( 0,"Debug    ",className,"Exiting Place Service serviceUnavailable.");
    }      

    /**
     * Removes only the Places listener. IM listeners are removed on logout, and community
     * listeners only after a reason-0 logout.
     */
    public void cleanupSametimeSession()
    {
        logger.writeToDebugFile( 0,"Debug    ",className,"\t>>ITSametimeAlertServerSession.cleanupSametimeSession -- entrying");

        logger.writeToDebugFile( 0,"Debug    ",className,"\t>>ITSametimeAlertServerSession.cleanupSametimeSession -- call removePlaceServiceListeners");
        removePlaceServiceListeners();

        logger.writeToDebugFile( 0,"Debug    ",className,"\t>>ITSametimeAlertServerSession.cleanupSametimeSession -- exiting");
    }

    /**
     * The session is stopped, unloaded and then released. After this, getSametimeSession returns
     * null, and a second call would throw NullPointerException on m_session.
     */
    public void stopSametimeSession()
    {
          logger.writeToDebugFile( 0,"Debug    ",className,"\t>>ITSametimeAlertServerSession.stopSametimeSession -- entrying");
          m_session.stop();                      /* shutdown the session        */
          m_session.unloadSession(); 
          m_session = null;
          logger.writeToDebugFile( 0,"Debug    ",className,"\t>>ITSametimeAlertServerSession.stopSametimeSession -- exiting");
    }
    public void testFinalize() 
    {
        logger.writeToDebugFile( 0,"Debug    ",className,"Entrying ITSametimeServerSession testFinalize");
        logger.writeToDebugFile( 0,"Debug    ",className,"testFinalize" + className);
        logger.writeToDebugFile( 0,"Debug    ",className,"Exiting testFinalize");
    }	
    /**
     * Only logs through testFinalize, and it calls super.finalize in finally even if the logging
     * throws.
     */
    @Override
    protected void finalize() throws Throwable
    {
        try {

            testFinalize();
            
        }
        finally {
            super.finalize();
        }
    }
}
