/* Stand-in for the Sametime Java toolkit: told of text said in a place. */
package com.lotus.sametime.places;

public interface MyselfListener {
    void textReceived(MyselfEvent e);
}
