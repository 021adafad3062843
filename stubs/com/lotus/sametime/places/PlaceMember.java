/* Stand-in for the Sametime Java toolkit: someone in a place, known by name. */
package com.lotus.sametime.places;

public class PlaceMember {
    private final String name;

    PlaceMember(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
