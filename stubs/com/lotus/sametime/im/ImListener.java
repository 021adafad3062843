/* Stand-in for the Sametime Java toolkit: told of each text in a conversation. */
package com.lotus.sametime.im;

public interface ImListener {
    void textReceived(ImEvent e);
}
