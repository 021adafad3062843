/* Stand-in for the Sametime Java toolkit: a login change with its reason code. */
package com.lotus.sametime.community;

public class LoginEvent {
    private final int reason;

    LoginEvent(int reason) {
        this.reason = reason;
    }

    public int getReason() {
        return reason;
    }
}
