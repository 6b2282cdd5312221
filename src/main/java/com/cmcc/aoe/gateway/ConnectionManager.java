/*
 * Builds and holds the gateway socket connection for one Android context. createConnection picks a
 * SocketConnectionBase subclass from a ReportType code, and every subclass shares the one
 * SocketEventHandler made in the constructor. getConnection returns the held connection, or a
 * fresh one for protocolType. closeConnection closes and drops the held connection, and clean
 * zeroes failCount and restarts its backoff. reset runs clean before closeConnection so that the
 * backoff reset still reaches the connection being dropped.
 */
package com.cmcc.aoe.gateway;

import android.content.Context;

import com.cmcc.aoe.config.ReportType;
import com.cmcc.aoe.net.BackoffPolicy;
import com.cmcc.aoe.net.SocketEventHandler;
import com.cmcc.aoe.net.SocketListener;
import com.cmcc.aoe.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

public final class ConnectionManager {

    private SocketListener listener = null;

    SocketConnectionBase connection = null;

    Context context;
    
    int protocolType;
    
    AtomicInteger failCount;
    
    public ConnectionManager(Context context) {
    	
        this.context = context;
        
        listener = new SocketEventHandler();
        
        failCount = new AtomicInteger(0);
    }

    /**
     * Maps the code through ReportType: DNS gives AoiGwInfoGetter, PASS gives AoiGwPasskeyGetter,
     * LONG gives AoiGwConnection, and any other value gives null. Nothing is stored in connection
     * here.
     */
    final SocketConnectionBase createConnection(int type) {
    	
        SocketConnectionBase result = null;
        
        ReportType reportType = ReportType.fromCode(type);
        
        switch (reportType) {
        case DNS:
            result = new AoiGwInfoGetter(listener, context);
            break;
        case PASS:
            result = new AoiGwPasskeyGetter(listener, context);
            break;
        case LONG:
            result = new AoiGwConnection(listener, context);
            break;
        default:
            break;
        }
        
        return result;
    }

    public final SocketConnectionBase getConnection() {
    	
        if (connection != null) {
            return connection;
        } else {
            // The created object is not kept in connection, so while connection is null each call
            // builds a new one.
            return createConnection(protocolType);
        }
        
    }

    public final void closeConnection() {
    	
    	Log.showTestInfo("AOEConnetionManager", "closecon");
    	
        // close reports a disconnect only from the connecting or connected state. The reference
        // is dropped in either case.
        if (this.connection != null) {
            this.connection.close();
            this.connection = null;
        } else {
        	Log.showTestInfo("AOEConnetionManager", "cosecon===con isnull");
        }
        
    }

    public final void reset() {
    	
    	Log.showTestInfo("AOEConnetionManager", "====close122");
    	clean();
        closeConnection();
    }
    
    public final void clean() {
    	
    	Log.showTestInfo("AOEConnetionManager", "==clean123");
    	// The policy reset needs a live connection; with connection null only failCount is
    	// cleared.
    	failCount.set(0);
    	if (connection != null) {
            BackoffPolicy policy = connection.getRetryPolicy();
            // Puts the delay back to 30 * 1000 (30000) and the retry count to zero, whatever
            // backoff had built up.
            policy.delay = 30 * 1000;
            policy.retryCount = 0;
    	}
    }
    
}
