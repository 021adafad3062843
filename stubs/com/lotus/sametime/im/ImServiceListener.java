/* Stand-in for the Sametime Java toolkit: told when a partner opens a new conversation. */
package com.lotus.sametime.im;

public interface ImServiceListener {
    void imReceived(ImEvent e);
}
