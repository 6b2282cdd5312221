/*
 * Holds a gateway ip and port pair for a ConnectionManager; port defaults to 6500 and toString
 * prints both.
 */
package com.cmcc.aoe.gateway;

final class IpInfo {

    final ConnectionManager manager;
    
    String ip;

    int port;

    IpInfo(ConnectionManager connectionManager) {
    	
        manager = connectionManager;
        
        ip = "";
        port = 6500;
    }

    @Override
    public final String toString() {
    	
        return "IPInfo [ip=" + ip + ", port=" + port + "]";
    }
    
}
