/*
 * Turns socket callbacks into state updates on the shared handler in AoiRuntime.aoiHandler, so
 * that handler has to be set before any callback arrives. A connect marks the socket connected.
 * Every error code marks it disconnected and records an error category chosen from the code.
 */
package com.cmcc.aoe.net;

import com.cmcc.aoe.data.AoiRuntime;
import com.cmcc.aoe.data.SocketErrorType;
import com.cmcc.aoe.data.SocketState;

public final class SocketEventHandler implements SocketListener {
    private final String tag = "AoeSocketEventHandler";

    @Override
    public final void onConnected() {
        AoiRuntime.aoiHandler.setSocketState(SocketState.AOE_SOCK_CONNECTED);
    }

    /**
     * Codes fall into bands: 0 and 1 each have their own category, 2–6 record the connect
     * exception, 16–19 the write exception, 32–35 the read exception and 48–49 the closed
     * exception. For example, 33 records AOE_SOCK_READ_EXCEPTION. Any other code, such as 7 or a
     * negative value, records AOE_SOCK_UNKNOWN.
     */
    @Override
    public final void onError(int errorCode) {
        SocketErrorType error;
        SocketState state = SocketState.AOE_SOCK_DISCONNECTED;
        // Maps socket error codes to error categories
        switch (errorCode) {
            case 0:
                error = SocketErrorType.AOE_SOCK_CONNECT_MUCH;
                AoiRuntime.aoiHandler.setSocketStateAndError(state, error);
                break;
            case 1:
                error = SocketErrorType.AOE_SOCK_CONNECT_ILLEGALARG_EXCEPTION;
                AoiRuntime.aoiHandler.setSocketStateAndError(state, error);
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                error = SocketErrorType.AOE_SOCK_CONNECT_EXCEPTION;
                AoiRuntime.aoiHandler.setSocketStateAndError(state, error);
                break;
            case 16:
            case 17:
            case 18:
            case 19:
                error = SocketErrorType.AOE_SOCK_WRITE_EXCEPTION;
                AoiRuntime.aoiHandler.setSocketStateAndError(state, error);
                break;
            case 32:
            case 33:
            case 34:
            case 35:
                error = SocketErrorType.AOE_SOCK_READ_EXCEPTION;
                AoiRuntime.aoiHandler.setSocketStateAndError(state, error);
                break;
            case 48:
            case 49:
                error = SocketErrorType.AOE_SOCK_CLOSED_EXCEPTION;
                AoiRuntime.aoiHandler.setSocketStateAndError(state, error);
                break;
            default:
                error = SocketErrorType.AOE_SOCK_UNKNOWN;
                AoiRuntime.aoiHandler.setSocketStateAndError(state, error);
                break;
        }
    }
}
