/* Stand-in for the Sametime Java toolkit: turns place lines into place events. */
package com.lotus.sametime.places;

import com.lotus.sametime.community.CommunityService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlacesService {
    private final List<PlacesServiceListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, Place> places = new ConcurrentHashMap<>();
    private final CommunityService community;
    private volatile boolean available;

    public PlacesService(CommunityService community) {
        this.community = community;
        community.addLineHandler(this::line);
    }

    public void addPlacesServiceListener(PlacesServiceListener l) {
        listeners.add(l);
    }

    public void removePlacesServiceListener(PlacesServiceListener l) {
        listeners.remove(l);
    }

    public boolean isServiceAvailable() {
        return available;
    }

    /**
     * The display name, encryption level and place type are ignored, and the place is known only
     * by name. The toolkit creates the place with them.
     */
    public Place createPlace(String name, String displayName, EncLevel encLevel, int placeType) {
        Place place = new Place(community, name);
        places.put(name, place);
        return place;
    }

    private void line(String[] f) {
        String command = f[0];
        if (command.equals("LOGGEDIN")) {
            available = true;
            for (PlacesServiceListener l : listeners) {
                l.serviceAvailable(new PlacesServiceEvent());
            }
            return;
        }
        if (command.equals("LOGGEDOUT") || command.equals("LOST")) {
            available = false;
            int reason = Integer.parseUnsignedInt(f[1], 16);
            for (Place p : places.values()) {
                if (p.entered) {
                    p.fire('L', reason);
                }
            }
            if (command.equals("LOST")) {
                for (PlacesServiceListener l : listeners) {
                    l.serviceUnavailable(new PlacesServiceEvent());
                }
            }
            return;
        }
        Place place = f.length > 1 ? places.get(f[1]) : null;
        if (place == null) {
            return;
        }
        if (command.equals("ENTERED")) {
            place.fire('E', 0);
        } else if (command.equals("ENTERFAILED")) {
            place.fire('F', Integer.parseUnsignedInt(f[2], 16));
        } else if (command.equals("LEFT")) {
            place.fire('L', Integer.parseUnsignedInt(f[2], 16));
        } else if (command.equals("PLACETEXT")) {
            place.getMyselfInPlace().received(f[2], f[3]);
        }
    }
}
