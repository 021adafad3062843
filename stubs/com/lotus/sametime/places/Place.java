/* Stand-in for the Sametime Java toolkit: a chat room entered by ENTER and left by LEAVE. */
package com.lotus.sametime.places;

import com.lotus.sametime.community.CommunityService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Place {
    static final int NOT_CONNECTED = 0x80000003;

    private final List<PlaceListener> listeners = new CopyOnWriteArrayList<>();
    private final MyselfInPlace myself = new MyselfInPlace();
    private final CommunityService community;
    private final String name;
    volatile boolean entered;

    Place(CommunityService community, String name) {
        this.community = community;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addPlaceListener(PlaceListener l) {
        listeners.add(l);
    }

    public MyselfInPlace getMyselfInPlace() {
        return myself;
    }

    public void enter() {
        if (!community.send("ENTER " + name, null)) {
            fire('F', NOT_CONNECTED);
        }
    }

    public void leave(int reason) {
        community.send("LEAVE " + name, null);
    }

    void fire(char kind, int reason) {
        entered = kind == 'E';
        PlaceEvent e = new PlaceEvent(this, reason);
        for (PlaceListener l : listeners) {
            if (kind == 'E') {
                l.entered(e);
            } else if (kind == 'F') {
                l.enterFailed(e);
            } else {
                l.left(e);
            }
        }
    }
}
