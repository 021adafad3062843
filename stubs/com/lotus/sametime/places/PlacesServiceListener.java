/* Stand-in for the Sametime Java toolkit: told when the places service comes or goes. */
package com.lotus.sametime.places;

public interface PlacesServiceListener {
    void serviceAvailable(PlacesServiceEvent e);

    void serviceUnavailable(PlacesServiceEvent e);
}
