/*
 * Mutable connection snapshot holding the service state, socket state, socket error and the source
 * of the last change. Every accessor is synchronized on the instance. StatusManager uses the copy
 * constructor to make the independent snapshots it stores in history and hands to listeners.
 */
package com.cmcc.aoe.data;

public final class ConnectionStatus {

	private AoeState 			serviceState;
	private SocketState 		socketState;
	private SocketErrorType 	socketError;
		
	private boolean 	active;
	private boolean 	pending;
	
	private ChangeSource source;

	/**
	 * A new status always starts active and not pending, whatever the arguments.
	 */
	public ConnectionStatus(AoeState serviceState, SocketState socketState,	SocketErrorType socketError, 
										ChangeSource source) 
	{
		this.serviceState 	= serviceState;
		this.socketState 	= socketState;
		this.socketError 	= socketError;
		this.active 		= true;
		this.pending 		= false;
		this.source			= source;
	}

	/**
	 * Copies every field, so later setter calls on the original do not show in the copy.
	 */
	public ConnectionStatus(ConnectionStatus status) 
	{
		this.serviceState 	= status.serviceState;
		this.socketState 	= status.socketState;
		this.socketError 	= status.socketError;
		this.active 		= status.active;
		this.pending 		= status.pending;
		this.source			= status.source;
	}

	public final synchronized ChangeSource getSource() {
		return source;
	}

	private synchronized void setSource(ChangeSource source) {
		this.source = source;
	}

	public final synchronized AoeState getServiceState() 
	{
		return serviceState;
	}

	/**
	 * Changing the service state also marks the source as EBusiness.
	 */
	public final synchronized void setServiceState(AoeState serviceState) 
	{
		this.serviceState = serviceState;
		setSource(ChangeSource.EBusiness);
	}

	
	public final synchronized SocketState getSocketState() 
	{
		return socketState;
	}

	/**
	 * Marks the source as ESocket; setSocketError leaves the source unchanged.
	 */
	public final synchronized void setSocketState(SocketState socketState){
		this.socketState = socketState;
		setSource(ChangeSource.ESocket);
	}

	public final synchronized SocketErrorType getSocketError() 
	{
		return socketError;
	}
	public final synchronized void setSocketError(SocketErrorType socketError) 
	{
		this.socketError = socketError;
	}

	public final synchronized void deactivate() 
	{
		active = false;
	}

	public final synchronized void clearPending() 
	{
		pending = false;
	}



}
