/* Stand-in for the Sametime Java toolkit: a named session holding the three components. */
package com.lotus.sametime.core.comparch;

import com.lotus.sametime.community.CommunityService;
import com.lotus.sametime.im.InstantMessagingService;
import com.lotus.sametime.places.PlacesService;

import java.util.HashSet;
import java.util.Set;

public class STSession {
    private static final Set<String> NAMES = new HashSet<>();

    private final String name;
    private CommunityService community;
    private PlacesService places;
    private InstantMessagingService im;

    public STSession(String name) throws DuplicateObjectException {
        synchronized (NAMES) {
            if (!NAMES.add(name)) {
                throw new DuplicateObjectException(name);
            }
        }
        this.name = name;
    }

    public void loadSemanticComponents() {
        community = new CommunityService();
        places = new PlacesService(community);
        im = new InstantMessagingService(community);
    }

    /**
     * The body is empty, and components loaded here work without it. In the toolkit, start must be
     * called to start the session's components.
     */
    public void start() {
    }

    public Object getCompApi(String compName) {
        if ("com.lotus.sametime.community.STBase".equals(compName)) {
            return community;
        }
        if ("com.lotus.sametime.places.PlacesComp".equals(compName)) {
            return places;
        }
        if ("com.lotus.sametime.im.ImComp".equals(compName)) {
            return im;
        }
        return null;
    }

    public void stop() {
        if (community != null) {
            community.close();
        }
    }

    public void unloadSession() {
        synchronized (NAMES) {
            NAMES.remove(name);
        }
    }
}
