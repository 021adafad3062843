/* Stand-in for the Sametime Java toolkit: a places service change. */
package com.lotus.sametime.places;

public class PlacesServiceEvent {
    PlacesServiceEvent() {
    }
}
