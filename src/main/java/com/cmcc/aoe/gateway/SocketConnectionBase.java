/*
 * Adds a connect/close state machine and AOI message framing on top of SocketWorker. connect moves
 * the state from EDisconnected to EConnecting and starts the worker. onConnected moves it to
 * EConnected, builds a new parser, then calls the listener and onReady. notifyStatus tears down
 * through cleanup and passes the error code to the listener. Incoming bytes are parsed into
 * messages, each is handed to messageHandler, and any reply is written back; failures become
 * notifyStatus codes 16, 17, 18 or 19. State changes after construction happen under stateLock,
 * and subclasses supply onReady and onDisconnected.
 */
package com.cmcc.aoe.gateway;

import android.content.Context;

import com.cmcc.aoe.data.AoiRuntime;
import com.cmcc.aoe.data.SocketState;
import com.cmcc.aoe.net.BackoffPolicy;
import com.cmcc.aoe.net.SocketListener;
import com.cmcc.aoe.processor.MessageProcessor;
import com.cmcc.aoe.util.Log;
import com.cmcc.aoe.util.NetworkUtil;
import com.cmcc.aoe.util.WifiUtil;
import com.synolor.gegw.aoi.exception.AOIException;
import com.synolor.gegw.aoi.exception.AOIProtocolException;
import com.synolor.gegw.aoi.parser.ByteBufferedMessageParser;
import com.synolor.gegw.aoi.protocol.IAoiMessage;
import com.synolor.gegw.aoi.protocol.StatusCode;

public abstract class SocketConnectionBase extends SocketWorker {

    public MessageProcessor messageHandler;
    
    protected SocketListener listener;
    
    protected ByteBufferedMessageParser parser = null;

    /**
     * Starts in EDisconnected with its own BackoffPolicy; parser stays null until onConnected
     * runs.
     */
    protected SocketConnectionBase(SocketListener listener, Context context) {
    	
        this.listener = listener;
        this.context = context;
        
        this.retryPolicy = new BackoffPolicy();
        this.state = ConnectionState.EDisconnected;
    }

    public boolean connect(String ip, int port) {
        return connect(ip, port, false);
    }

    public final BackoffPolicy getRetryPolicy() {
        return this.retryPolicy;
    }

    /**
     * Returns false and does nothing unless the state is EDisconnected, so a second connect while
     * connecting or connected is refused.
     */
    protected final boolean connect(String ip, int port, boolean useSsl) {
    	
        synchronized (this.stateLock) {
            if (this.state == ConnectionState.EDisconnected) {
            	
                AoiRuntime.aoiHandler.setSocketState(SocketState.AOE_SOCK_CONNETING);    
                
                this.state = ConnectionState.EConnecting;
                
                // forcePDP is true only when mobile data is connected and Wi-Fi is not; it is
                // passed on to SocketWorker.connect.
                boolean forcePDP = false;             
                if (NetworkUtil.isMobileConnected(this.context)
                        && WifiUtil.isWifiConnected(context) == false) {
                    forcePDP = true;
                }
                
                super.connect(ip, port, useSsl, forcePDP);
                
                return true;
                
            } else {
                return false;
            }
        }
        
    }

    @Override
    protected final void onConnected() {
    	
        synchronized (this.stateLock) {
        	
        	try {

        		Log.showTestInfo("AoiConnectionBase", "socket Connected start");
        		
        		// If close or an error moved the state off EConnecting before the socket came up,
        		// the new socket is closed through cleanup instead of being used.
        		if (this.state == ConnectionState.EConnecting) {
        		
        			// A new parser per connection means bytes buffered from an earlier session are
        			// never joined to the new stream.
        			this.parser = new ByteBufferedMessageParser();
        			this.state = ConnectionState.EConnected;
        			
        			this.listener.onConnected();

        			// onReady runs with the state already EConnected, so writes it makes pass the
        			// check in writeData.
        			this.onReady();
				
        			Log.showTestInfo("AoiConnectionBase", "socket Connected finish");
        			
        		} else {
        			
        			cleanup();
        		}
        	 
        	} catch (Exception e1) {
             
        		// Exceptions from the listener or onReady are only printed; the state stays
        		// EConnected.
        		e1.printStackTrace();
        	}
             
        }       

    }

    protected abstract void onReady();

    @Override
    public final void notifyStatus(int errorType,String message) {
    	
        synchronized (this.stateLock) {
        	 Log.showTestInfo("AoiConnectionBase", "Socket error:" + errorType + ", socketDisconnected reason: " + message);
        	 Log.showTestInfo("AoiConnectionBase", "Socket disconnect: "+NetworkUtil.getNetworkInfo(context));
            // From connecting or connected, the socket is closed, the state becomes EDisconnected
            // and onDisconnected runs before listener.onError gets the code. In any other state
            // only the state is set, so a repeated error reaches the listener once.
            if (this.state == ConnectionState.EConnecting) {
            	
            	cleanup();
            	
                this.listener.onError(errorType);
                
            } else if (this.state == ConnectionState.EConnected) {
            	
                cleanup();
                
                this.listener.onError(errorType);
                
            } else {
            	
                // 'this.state' has been disconnected already
                this.state = ConnectionState.EDisconnected;
            }
        }
    }

    /**
     * Called only with stateLock held, from onConnected and notifyStatus. The socket is closed
     * before the state changes and before the subclass hook runs.
     */
    private void cleanup() {
    	
    	Log.showTestInfo("AoiConnectionBase", "====doDisconnectCleanup130");
    	super.closeSocket();
        this.state = ConnectionState.EDisconnected;
        this.onDisconnected();
    }
    
    protected abstract void onDisconnected();

    /**
     * Any exception from toBytes or writeData, including the AOIException for a non-connected
     * state, is turned into notifyStatus(19) instead of reaching the caller. When already
     * disconnected, that call only sets EDisconnected again.
     */
    public final void write(IAoiMessage message) throws AOIProtocolException
    {
    	
        Log.showTestInfo("AoiConnectionBase",
                "write:" + message.toBytesString());
        
        try {

            byte[] messageToBytes = message.toBytes();
            
            this.writeData(messageToBytes, -1);
            
        } catch (Exception e) {
            
            String errorMessage = "Write-->AOIException:" + e.getMessage();
            
            this.notifyStatus(19, errorMessage);
            
        }
        
    }

    @Override
    public final void writeData(byte[] data, int len) {
    	
        // Throws AOIException with StatusCode._418 when not EConnected; the state check and the
        // socket write share one hold of stateLock.
        try {
            synchronized (this.stateLock) {
                if (this.state != ConnectionState.EConnected) {
                    throw new AOIException(StatusCode._418);
                }
                super.writeData(data, len);
            }
        } catch (Throwable t) {
            // rethrowUnchecked lets the checked AOIException leave this method without a throws
            // clause; write catches it as an Exception.
            throw rethrowUnchecked(t);
        }
        
    }
    
    /**
     * Copies the first len bytes and appends them to the parser, which can hold a partial message
     * between calls. The loop drains every complete message, so one read can produce several
     * messages or none.
     */
    @Override
    protected void onDataReceived(byte[] data, int len) {

        synchronized (this.stateLock) {
        	
            byte[] receivedmsg = new byte[len];
            
            System.arraycopy(data, 0, receivedmsg, 0, len);
            
            try {
            	
                this.parser.appendBytes(receivedmsg);
                
                IAoiMessage message;
                
                while ((message = parser.getMessage()) != null) {
                	
                    Log.showTestInfo("AoiConnectionBase",
                            "Received Data:\n" + message.toBytesString());
                    
                    // A non-null result is a reply; write re-enters stateLock, which Java monitors
                    // allow on the same thread.
                    IAoiMessage processed = this.messageHandler.process(message);
                    
                    if (processed != null) {
                        this.write(processed);
                    }
                    
                }
                
            } catch (AOIProtocolException e) {
            	
                Log.e("AoiConnectionBase",
                        "socket Received Data-->AOIProtocolException:"
                                + e.getMessage());
                
                // A parse or processing error ends the loop and disconnects, so messages still
                // buffered in the parser are dropped with it.
                this.notifyStatus(16, e.getMessage());
                
            } catch (AOIException e) {
            	
                Log.e("AoiConnectionBase",
                        "socket Received Data-->AOIException:" + e.getMessage());
                
                this.notifyStatus(17, e.getMessage());
                
            } catch (Exception e) {
            	
                Log.e("AoiConnectionBase",
                        "socket Received Data-->Exception:" + e.getMessage());
                
                this.notifyStatus(18, e.getMessage());
                
            }
            
        }
        
    }

    public void close() {
    	
    	Log.showTestInfo("AoiConnectionBase", "===close130===");
    	
        synchronized (this.stateLock) {
            if (this.state == ConnectionState.EConnected
                    || this.state == ConnectionState.EConnecting) {
            	// Going through notifyStatus with code 48 runs the same cleanup and
            	// listener.onError path as a socket error.
            	this.notifyStatus(48, "close self");
            }
        }
        
    }

    public final Context getContext() {
    	
        return this.context;
        
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the compiler asks for no
        // declaration. The method always throws and never returns, and the return type only lets
        // callers write throw rethrowUnchecked(t).
        throw (T) thrown;
    }
	
}
