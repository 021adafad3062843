/* Stand-in for the Sametime Java toolkit: a conversation with one partner. */
package com.lotus.sametime.im;

import com.lotus.sametime.community.CommunityService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Im {
    private final List<ImListener> listeners = new CopyOnWriteArrayList<>();
    private final CommunityService community;
    private final String partner;

    Im(CommunityService community, String partner) {
        this.community = community;
        this.partner = partner;
    }

    /**
     * The encrypted flag is ignored, whereas the toolkit encrypts the text when asked.
     */
    public void sendText(boolean encrypted, String text) {
        community.send("TEXT " + partner, text == null ? "" : text);
    }

    public void addImListener(ImListener l) {
        listeners.add(l);
    }

    void received(String text) {
        ImEvent e = new ImEvent(this, text);
        for (ImListener l : listeners) {
            l.textReceived(e);
        }
    }
}
