/* Stand-in for the Sametime Java toolkit: a place change with its reason code. */
package com.lotus.sametime.places;

public class PlaceEvent {
    private final Place place;
    private final int reason;

    PlaceEvent(Place place, int reason) {
        this.place = place;
        this.reason = reason;
    }

    public Place getPlace() {
        return place;
    }

    public int getReason() {
        return reason;
    }
}
