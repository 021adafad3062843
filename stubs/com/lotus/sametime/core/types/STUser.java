/* Stand-in for the Sametime Java toolkit: a user, never filled in here. */
package com.lotus.sametime.core.types;

public class STUser {
}
