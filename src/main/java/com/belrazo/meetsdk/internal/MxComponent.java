/*
 * Contract for session parts that report validity, follow reconnect stages and release resources.
 */
package com.belrazo.meetsdk.internal;

public interface MxComponent {

    public boolean isComponentValid();

    public void onSessionReconnecting();

    public void onSessionReconnected();

    public void onSessionReconnectingTimeout();

    public void cleanup();
}
