/*
 * Which setter last changed a connection status: none yet, service state, or socket state.
 */
package com.cmcc.aoe.data;

public enum ChangeSource {
	ENone,
	
	EBusiness,
	
	ESocket;
}
