/* Stand-in for the Sametime Java toolkit: this client's own presence in a place. */
package com.lotus.sametime.places;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MyselfInPlace {
    private final List<MyselfListener> listeners = new CopyOnWriteArrayList<>();

    MyselfInPlace() {
    }

    public void addMyselfListener(MyselfListener l) {
        listeners.add(l);
    }

    void received(String sender, String text) {
        MyselfEvent e = new MyselfEvent(new PlaceMember(sender), text);
        for (MyselfListener l : listeners) {
            l.textReceived(e);
        }
    }
}
