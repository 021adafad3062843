/* Stand-in for the Sametime Java toolkit: a community service change. */
package com.lotus.sametime.community;

public class ServiceEvent {
    ServiceEvent() {
    }
}
