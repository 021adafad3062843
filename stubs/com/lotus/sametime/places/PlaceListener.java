/* Stand-in for the Sametime Java toolkit: told when entering or leaving a place. */
package com.lotus.sametime.places;

public interface PlaceListener {
    void entered(PlaceEvent e);

    void enterFailed(PlaceEvent e);

    void left(PlaceEvent e);
}
