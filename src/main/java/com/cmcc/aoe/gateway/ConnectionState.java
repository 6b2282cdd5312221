/*
 * Three states a SocketConnectionBase tracks: disconnected, connecting and connected.
 */
package com.cmcc.aoe.gateway;

public enum ConnectionState {
    EDisconnected,
    EConnecting,
    EConnected;
}
