/*
 * Handles AOI messages on the passkey-fetch session held by an AoiGwPasskeyGetter. A RSP answering
 * PASS records the attempt and stores the passkey from a 200 reply through AoiPushSetting. It then
 * sets the service state to passkey success or failure and closes the session whatever the
 * outcome. A BYE gets its response written back before the session closes in a finally block.
 * Other message types yield a 418 response returned to the caller, while the handled cases return
 * null.
 */
package com.cmcc.aoe.processor;

import android.content.Context;

import com.cmcc.aoe.data.AoiPushSetting;
import com.cmcc.aoe.data.AoeState;
import com.cmcc.aoe.data.AoiRuntime;
import com.cmcc.aoe.gateway.AoiGwPasskeyGetter;
import com.cmcc.aoe.storage.ActionTracker;
import com.cmcc.aoe.util.Log;
import com.synolor.gegw.aoi.exception.AOIException;
import com.synolor.gegw.aoi.protocol.BYE;
import com.synolor.gegw.aoi.protocol.IAoiMessage;
import com.synolor.gegw.aoi.protocol.RSP;
import com.synolor.gegw.aoi.protocol.StatusCode;

public final class GwPasskeyMessageProcessor implements MessageProcessor {
	private String tag = "GwPasskeyMessageProcessor";
	private AoiGwPasskeyGetter session;
	
	public GwPasskeyMessageProcessor(AoiGwPasskeyGetter session) {
		this.session = session;
	}
	
	@Override
	public IAoiMessage process(IAoiMessage request) {
		String passkey = null;
		RSP response = null;
		
		switch (request.getType()) {
			case RSP:
				switch(((RSP)request).getFromMethod()){
					case PASS:
						response = (RSP) request;
						
						ActionTracker.getInstance(session.getContext()).mark("passkeyreg");	
						
						boolean success = false;
						// A non-200 status sets the failure state without reading the passkey
						// field.
						if(response != null && response.getStatusCode() != StatusCode._200){
							Log.showTestInfo(tag, "Passkey PASS err: " + response.getStatusCode().getDesc());
							AoiRuntime.aoiHandler.setServiceState(AoeState.AOI_PASSKEY_GET_FAILED);
						}else{
							passkey = response.getPass();
							
							Context context = session.getContext();							
							// A 200 reply with no passkey still counts as a failure, and
							// updateAoiGwPasskey is not called.
							if(passkey != null){
								AoiPushSetting.updateAoiGwPasskey(context, passkey);
								success = true;
							}else{
								success = false;
							}
							
							if(success){
								AoiRuntime.aoiHandler.setServiceState(AoeState.AOI_PASSKEY_GET_SUCC);
							}else{
								AoiRuntime.aoiHandler.setServiceState(AoeState.AOI_PASSKEY_GET_FAILED);
							}
						}
						
						// Unlike the DNS processor, this closes the session after both success and
						// failure.
						session.close();
						break;
				}
				
				break;
			case BYE:
				BYE bye = (BYE) request;
				try {
					response = bye.toResponse();
					session.write(response);
				} catch (AOIException e) {
					// An AOIException from building or writing the BYE reply is only logged.
					Log.w(tag," bye " + e.getMessage());
				}finally{
					session.close();
				}
				break;
			default:
				response = request.toResponse();
				response.setStatusCode(StatusCode._418);
				return response;
		}
		
		return null;
	}
}
