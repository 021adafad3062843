/* Stand-in for the Sametime Java toolkit: a text said in a place and who said it. */
package com.lotus.sametime.places;

public class MyselfEvent {
    private final PlaceMember sender;
    private final String text;

    MyselfEvent(PlaceMember sender, String text) {
        this.sender = sender;
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public PlaceMember getSender() {
        return sender;
    }
}
