/* Stand-in for the Sametime Java toolkit: told when the login starts or ends. */
package com.lotus.sametime.community;

public interface LoginListener {
    void loggedIn(LoginEvent e);

    void loggedOut(LoginEvent e);
}
