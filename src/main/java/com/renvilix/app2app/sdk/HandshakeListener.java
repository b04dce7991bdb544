/*
 * Callback interface with one method, invoked when a handshake finishes.
 */
package com.renvilix.app2app.sdk;

public interface HandshakeListener
{
    void onHandshakeComplete();
}
