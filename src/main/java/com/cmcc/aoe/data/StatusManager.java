/*
 * Owns the current connection status and fans out changes. Each setter returns early when nothing
 * would change; otherwise it updates the status under its lock and then starts one notifier thread
 * per listener, each with its own copy. Socket changes also append a snapshot to history, while
 * service changes do not. Locks are always taken status first, then listeners or history.
 */
package com.cmcc.aoe.data;

import java.util.Vector;

public final class StatusManager {
	
	public 		Vector			listeners;	
	private 	ConnectionStatus status = null;
	public 		Vector 			history;

	public StatusManager() {
		this.listeners = new Vector();
		this.status = new ConnectionStatus(
								AoeState.AOE_SERVICE_NOT_RUNNED,
								SocketState.AOE_SOCK_DISCONNECTED, 
								SocketErrorType.AOE_SOCK_UNKNOWN, 
								ChangeSource.ENone);
		this.history = new Vector();
	}
		
	private boolean started = true;
	

	
	public final void setServiceState(AoeState serviceStatusState) 
	{	
		synchronized (status) {
				if( status.getServiceState() == serviceStatusState )
					return;
			status.setServiceState(serviceStatusState);
		}
		
		this.notifyListeners();		
	}

					
	public final void setSocketState( SocketState socketStatusState ) 
	{
		synchronized (status) {

				if( status.getSocketState() == socketStatusState )
					return;
			status.setSocketState(socketStatusState);
			// Leaving the disconnected state clears the error; moving to disconnected keeps any
			// error set earlier.
			if( socketStatusState != SocketState.AOE_SOCK_DISCONNECTED )
				status.setSocketError( null );

			synchronized( history ){

				history.add(new ConnectionStatus(status));
			}
		}

		this.notifyListeners();
	}
	
	public final void setSocketStateAndError( SocketState socketState, SocketErrorType socketErrorState )
	{		
		synchronized( status ){
				// The expected error is the value the update would store: the given error when
				// disconnecting, otherwise null. For example, a status of CONNECTED with a null
				// error, called with CONNECTED and AOE_SOCK_IO_EXCEPTION, counts as no change.
				if( status.getSocketState() == socketState && status.getSocketError()
						== (socketState == SocketState.AOE_SOCK_DISCONNECTED ? socketErrorState : null) )
					return;
			
			status.setSocketState(socketState);
			if( socketState == SocketState.AOE_SOCK_DISCONNECTED )
				status.setSocketError( socketErrorState  );
			else
				status.setSocketError( null );

			synchronized (history) {
				history.add(new ConnectionStatus(status));
			}
		}
		
		this.notifyListeners();
	}


	/**
	 * Returns the live shared object, not a copy, so later setter calls change what the caller
	 * holds.
	 */
	public final ConnectionStatus getStatus() 
	{
		synchronized( status ){
			return status;
		}
	}
	
	public final int getListenerCount()
	{
		synchronized( listeners ){
			return listeners.size();
		}
	}
	
	private void notifyListeners()
	{	
		StatusNotifyThread newTask = null;

		// The status lock is taken again after the setter released it, so a copy may already
		// include a later change. Threads run independently, so listeners can see updates out of
		// order.
		synchronized( status ){
			synchronized( listeners ){
				
				for( int i = 0; i < listeners.size(); i++ ){
					
					newTask = new StatusNotifyThread(this, new ConnectionStatus(status), (StatusListener)listeners.get(i));
					
					newTask.start();
				}
			}
		}
	}
}
