/*
 * Stand-in for com.macrovision.flexlm.ConnectionDataAdapter, part of a licence-server client that
 * no registry serves: the callbacks of a connection to a licence server, none of which the
 * program overrides.
 */
package com.macrovision.flexlm;

public abstract class ConnectionDataAdapter {
}
