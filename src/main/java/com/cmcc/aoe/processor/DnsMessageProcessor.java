/*
 * Handles AOI messages on the gateway-address lookup session held by the AoiGwInfoGetter passed to
 * the constructor. A RSP answering REG sets the service state to DNS registration success or
 * failure. On success, the gateway IP and ports from the reply body are stored through
 * AoiPushSetting and the session is closed. A BYE is answered on the same session, which is then
 * closed even if building or writing that answer throws. Any other message type gets a 418
 * response back, while the handled cases return null.
 */
package com.cmcc.aoe.processor;

import android.content.Context;

import com.cmcc.aoe.data.AoiPushSetting;
import com.cmcc.aoe.data.AoiGatewayInfo;
import com.cmcc.aoe.data.AoiRuntime;
import com.cmcc.aoe.data.AoeState;
import com.cmcc.aoe.gateway.AoiGwInfoGetter;
import com.cmcc.aoe.storage.ActionTracker;
import com.cmcc.aoe.util.Log;
import com.cmcc.aoe.util.SimUtil;
import com.synolor.gegw.aoi.exception.AOIException;
import com.synolor.gegw.aoi.protocol.BYE;
import com.synolor.gegw.aoi.protocol.IAoiMessage;
import com.synolor.gegw.aoi.protocol.RSP;
import com.synolor.gegw.aoi.protocol.StatusCode;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

/**
 * DNS 消息处理类
 */
public final class DnsMessageProcessor implements MessageProcessor {
	private String tag = "DnsMessageProcessor";
	
	private AoiGwInfoGetter handler;
	
	public DnsMessageProcessor(AoiGwInfoGetter handler) {
		this.handler = handler;
	}
	
	@Override
	public IAoiMessage process(IAoiMessage request) {
		switch (request.getType()) {
			case RSP:
				RSP response = (RSP) request;
				
				switch(response.getFromMethod()){
					case REG:
						// The attempt is recorded before the status is checked, so failed replies
						// are tracked as well.
						ActionTracker.getInstance(handler.getContext()).mark("dnsreg");
						
						boolean success = false;
						// Only an exact 200 reaches the parsing branch; any other code sets the
						// failure state without reading the body.
						if(response != null && response.getStatusCode() != StatusCode._200){
							success = false;
							
							AoiRuntime.aoiHandler.setServiceState(AoeState.AOI_DNS_REG_FAILED);
							Log.showTestInfo(tag, "DNS REG response error: " + response.getStatusCode().getDesc());
						}else{
							// A 200 reply still counts as failed when its AOI body lacks IP or a
							// numeric PORT and SSLPORT.
							if(DnsMessageProcessor.parseAndApplyGwInfo(response,handler.getContext())){
								success = true;
								AoiRuntime.aoiHandler.setServiceState(AoeState.AOI_DNS_REG_SUCC);
							}else{
								success = false;
								AoiRuntime.aoiHandler.setServiceState(AoeState.AOI_DNS_REG_FAILED);
							}							
						}
						
						// Only a successful registration closes the session here; after a failure
						// it is left open.
						if(success){
							handler.close();
						}
						break;
				}
				
				break;
			case BYE:
				BYE bye = (BYE) request;
				
				try {
					response = bye.toResponse();
					handler.write(response);
				} catch (AOIException e) {
					e.printStackTrace();
				}finally{
					// Closing in finally ends the session even when toResponse or write throws
					// AOIException.
					handler.close();
				}
				break;
			default:
				// Unlike the other branches, this 418 response is returned to the caller rather
				// than written to the session here.
				response = request.toResponse();
				response.setStatusCode(StatusCode._418);
				return response;
		}
		
		return null;
	}
	
	/**
	 * Returns true once IP, PORT and SSLPORT are read from the AOI body and stored.
	 */
	private static boolean parseAndApplyGwInfo(RSP rsp,Context context) {
		boolean ret = false;
		
		String aoi = rsp.getAoi();
		
		if (aoi != null) {
			// Semicolons become line breaks so that a body such as "IP=host;PORT=80;SSLPORT=443"
			// loads as three separate properties.
			aoi = aoi.replace(";", "\r\n");
			
			Properties props = new Properties();
			
			StringReader reader = null;
			try {
				reader = new StringReader(aoi);
				// A read failure is only printed; the IP/PORT check below then decides the result
				// from whatever was loaded.
				props.load(reader);
			}catch(IOException e){
				e.printStackTrace();
			}finally{
				try {
                    if(reader != null) {
                        reader.close();
                    }
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// SSLPORT is not checked here; when it is missing, Integer.parseInt(null) throws
			// NumberFormatException, which the catch below turns into false.
			if (props.getProperty("IP") != null && props.getProperty("PORT") != null) {
				String imsi = SimUtil.getImsi(context);
				// An IMSI from an unsupported SIM is replaced by an empty string before it is
				// stored with the gateway info.
				if (!SimUtil.isSupportedSim(imsi, context)){
					imsi = "";
				}
				
				try {
					AoiGatewayInfo gwInfo = new AoiGatewayInfo(props.getProperty("IP"),
							Integer.parseInt(props.getProperty("PORT")),
							Integer.parseInt(props.getProperty("SSLPORT")),
							imsi);
					
					AoiPushSetting.updateAoiGwInfo(gwInfo, context);
					// ret becomes true only after updateAoiGwInfo returns without throwing.
					ret = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		return ret;
	}
}
