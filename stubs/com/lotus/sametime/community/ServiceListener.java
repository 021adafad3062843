/* Stand-in for the Sametime Java toolkit: told when the community service comes or goes. */
package com.lotus.sametime.community;

public interface ServiceListener {
    void serviceAvailable(ServiceEvent e);

    void serviceUnavailable(ServiceEvent e);
}
