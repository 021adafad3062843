/* Stand-in for the Sametime Java toolkit: an encryption level, never applied here. */
package com.lotus.sametime.places;

public class EncLevel {
    public static final EncLevel ENC_LEVEL_DONT_CARE = new EncLevel();

    private EncLevel() {
    }
}
