/* Stand-in for the Sametime Java toolkit: turns IM lines into conversations. */
package com.lotus.sametime.im;

import com.lotus.sametime.community.CommunityService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class InstantMessagingService {
    private final List<ImServiceListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, Im> ims = new ConcurrentHashMap<>();
    private final CommunityService community;
    private volatile int imType;

    public InstantMessagingService(CommunityService community) {
        this.community = community;
        community.addLineHandler(this::line);
    }

    /**
     * The type is stored but never checked, so any IM line opens a conversation. The toolkit
     * accepts only registered types.
     */
    public void registerImType(int imType) {
        this.imType = imType;
    }

    public void addImServiceListener(ImServiceListener l) {
        listeners.add(l);
    }

    public void removeImServiceListener(ImServiceListener l) {
        listeners.remove(l);
    }

    private void line(String[] f) {
        if (f[0].equals("IM")) {
            Im im = ims.get(f[1]);
            if (im == null) {
                im = new Im(community, f[1]);
                ims.put(f[1], im);
                ImEvent e = new ImEvent(im, f[2]);
                for (ImServiceListener l : listeners) {
                    l.imReceived(e);
                }
            }
            im.received(f[2]);
        } else if (f[0].equals("LOGGEDOUT") || f[0].equals("LOST")) {
            ims.clear();
        }
    }
}
