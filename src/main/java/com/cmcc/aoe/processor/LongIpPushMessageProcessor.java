/*
 * Handles each message that arrives on a long-lived gateway connection and returns the reply to
 * send back, or null when no reply is due. NOTI deliveries are unzipped if needed and checked
 * against MessageIdCache by client message id, then forwarded to the target app through
 * ProcessorUtil. A BYE is answered, the connection is closed and the service state is reset. Each
 * RSP is matched to the request it answers. Registration replies update tokens, heartbeat and
 * retry settings and the app records in AccountCache. POST and PSTA replies look up the pending
 * AoeRequest in AoiRuntime.receiveQueue by MSEQ, report the result to the app and drop the entry.
 * A successful registration may also queue a log report, built by MsgConverter, onto
 * AoiRuntime.sendQueue.
 */
package com.cmcc.aoe.processor;

import android.os.RemoteException;
import android.text.TextUtils;

import com.cmcc.aoe.business.BusinessReceiver;
import com.cmcc.aoe.business.ReportLogFile;
import com.cmcc.aoe.business.ReportStarter;
import com.cmcc.aoe.data.AoeState;
import com.cmcc.aoe.data.AoiMessageEntry;
import com.cmcc.aoe.data.AoiPushSetting;
import com.cmcc.aoe.data.AoePrefs;
import com.cmcc.aoe.data.AoiRuntime;
import com.cmcc.aoe.gateway.AoiGwConnection;
import com.cmcc.aoe.sdk.AoeHelperInternal;
import com.cmcc.aoe.storage.ActionTracker;
import com.cmcc.aoe.storage.AccountCache;
import com.cmcc.aoe.storage.AppRecord;
import com.cmcc.aoe.storage.AoeAppInfo;
import com.cmcc.aoe.storage.AoeInstalledAppFinder;
import com.cmcc.aoe.storage.AoeRequest;
import com.cmcc.aoe.storage.MessageIdCache;
import com.cmcc.aoe.storage.MessageRecord;
import com.cmcc.aoe.util.AoeUtil;
import com.cmcc.aoe.util.Log;
import com.cmcc.aoe.util.ProcessorUtil;
import com.cmcc.aoe.util.SimUtil;
import com.synolor.gegw.aoi.exception.AOIException;
import com.synolor.gegw.aoi.protocol.BYE;
import com.synolor.gegw.aoi.protocol.IAoiMessage;
import com.synolor.gegw.aoi.protocol.NOTI;
import com.synolor.gegw.aoi.protocol.NotiPostBase;
import com.synolor.gegw.aoi.protocol.RSP;
import com.synolor.gegw.aoi.protocol.StatusCode;
import com.synolor.gegw.aoi.util.ByteUtil;

import java.io.File;

import org.json.JSONObject;

/**
 * 长链接推送处理
 */
public final class LongIpPushMessageProcessor implements MessageProcessor {
	
	private final String TAG = "LongIpPushMessageProcessor";
	
    /**
     * Connection used by every branch: it supplies the Android context and the alarm scheduler
     * whose timers are cancelled here, and it is used to write the BYE reply and to close the
     * connection.
     */
    private AoiGwConnection session;

    public LongIpPushMessageProcessor(AoiGwConnection session) {
        this.session = session;
    }

    /**
     * Only NOTI and unrecognised message types produce a reply. BYE and every RSP branch return
     * null, so the caller must treat null as nothing to send.
     */
    @Override
    public final IAoiMessage process(IAoiMessage message) {
        IAoiMessage response = null;

        // Dispatch is on the message type; only NOTI yields a reply here, RSPs are
        // consumed without one, and unknown types are answered with 418.
        switch (message.getType()) {
            case NOTI: {
                response = processNoti((NOTI) message);
                break;
            }
            
            case BYE: {
                // 应答服务端的关闭
            	try {
            		// The reply is written before the finally block closes the session. If writing
            		// throws AOIException, the close, the alarm cancel and the state change still
            		// run.
            		BYE bye = (BYE) message;
            		RSP byeResponse = bye.toResponse();
                    session.writeMessage(byeResponse);
                } catch (AOIException e) {
                    e.printStackTrace();
                } finally {
                	session.close();
                	// The timeout alarm is cancelled once the session is closed, and "heart" is
                	// marked in ActionTracker, as the heartbeat reply branch below also does.
                	session.alarmScheduler.cancelTimeout();
                	ActionTracker.getInstance(session.getContext()).mark("heart");
                	AoiRuntime.aoiHandler.setServiceState(AoeState.AOI_GW_REG_TIMEOUT);
                }
                break;
            }
            
            case RSP: {
                response = null;
                RSP rsp = (RSP) message;
                // This numeric method id is used only in the log line of the default branch.
                int fromMethod = rsp.getFromMethod().getI();
                switch (rsp.getFromMethod()) {
                    case REG: {
                        // Every REG reply cancels the heartbeat alarm first, whatever its status.
                        session.alarmScheduler.cancelHeartbeat();
                        // 406: if the answered request was an uninstall, its app gets error code
                        // -1. Then the session is closed, the stored push settings are deleted and
                        // the state falls back to AOI_DNS_REG_TIMEOUT.
                        if (rsp.getStatusCode() == StatusCode._406) {
                        	Log.showTestInfo(TAG, "receive 406,REGRSP is Success...");
                        	
                        	AoiMessageEntry uninstallEntry = null;
                        	// MsgConverter builds the REG with MSEQ parsed from task.seq, so the
                        	// echoed MSEQ is the key for the pending request in receiveQueue.
                        	String messageId = rsp.getMSEQ() + "";
                        	uninstallEntry = AoiRuntime.receiveQueue.findById(messageId);
                        	if (uninstallEntry != null) {
                        		AoeRequest task = uninstallEntry.payload;
                        		if ("uninstallApp".equals(task.type)) {
                        			try {
	                                    ProcessorUtil.callbackErrorCode(session.getContext(), task.appId, -1);
	                                    // This runs only if the callback did not throw. On
	                                    // RemoteException the uninstallApp entries stay queued.
	                                    AoiRuntime.receiveQueue.removeByType("uninstallApp");
	                                } catch (RemoteException e) {
	                                	Log.showTestInfo(TAG, "reg406 err:" + e.getMessage());
		                                e.printStackTrace();
	                                }
                        		}
                        	}
                        	
                            ActionTracker.getInstance(session.getContext()).mark("reg");
                            AoiRuntime.receiveQueue.removeByType("reg");
                            session.close();
                            AoiPushSetting.delete(session.getContext());
                            AoiRuntime.aoiHandler.setServiceState(AoeState.AOI_DNS_REG_TIMEOUT);
                            
                        } else if (rsp.getStatusCode() == StatusCode._200) {
                            //表示注册成功
                        	Log.showTestInfo(TAG, "receive 200,REGRSP is Success...");
                        	
                        	String token = rsp.getToken();
							// A heartbeat of zero or below is stored as 0; for example, hb = -5 is
							// saved as 0.
							int hb = rsp.getHb();
							if (hb > 0) {
								AoiPushSetting.updateHeartBeatTime(hb, session.getContext());
							} else {
								AoiPushSetting.updateHeartBeatTime(0, session.getContext());
							}
							
							// CNF must be JSON whose "reg" field is itself a JSON string holding
							// "interval" and "retry". Both values are read before either is
							// stored, so a parse error or a missing key leaves both settings
							// untouched and is only logged.
							try {
								String cnf = rsp.getCnf();
								JSONObject cnfJson = new JSONObject(cnf);
								String reg = cnfJson.getString("reg");
								JSONObject regJson = new JSONObject(reg);
								String interval = regJson.getString("interval");
								String retry = regJson.getString("retry");
								AoiPushSetting.updateInterval(interval,session.getContext());
								AoiPushSetting.updateRetry(retry,session.getContext());
							} catch (Exception ex) {
								Log.showTestInfo(TAG, "CNF ERROR");
							}
							
							// Only a session that is still registering moves to
							// AOI_GW_DATA_CONNECTION_OPEN; any other state is left as it is.
							if (AoiRuntime.aoiHandler.getStatus().getServiceState() == AoeState.AOI_GW_REGING) {
								AoiRuntime.aoiHandler.setServiceState(AoeState.AOI_GW_DATA_CONNECTION_OPEN);
							}
							// An empty token means no app tokens came back. A pending uninstall is
							// reported with code 0, and uninstallApp entries are removed whether
							// or not one was found.
							if (TextUtils.isEmpty(token)) {
								Log.showTestInfo(TAG, "token null");
								
								AoiMessageEntry uninstallEntry = null;
	                        	String messageId = rsp.getMSEQ() + "";
	                        	uninstallEntry = AoiRuntime.receiveQueue.findById(messageId);
	                        	if (uninstallEntry != null) {
	                        		AoeRequest task = uninstallEntry.payload;
	                        		if ("uninstallApp".equals(task.type)) {
	                        			try {
		                                    ProcessorUtil.callbackErrorCode(session.getContext(), task.appId, 0);
		                                } catch (RemoteException e) {
		                                	Log.showTestInfo(TAG, "reg,uninstall err:" + e.getMessage());
											e.printStackTrace();
		                                }
	                        		}
	                        	}
	                        	AoiRuntime.receiveQueue.removeByType("uninstallApp");
							} else {
							
							//callbacks
							String[][] array  = ProcessorUtil.parsePairs(token);
							// parsePairs yields rows holding an app id at [0] and its token at
							// [1]. Each row is stored and called back independently of the others.
							String appToken = "";
							for (int i = 0;i< array.length;i++) {
								appToken =  array[i][1];
								String appId = array[i][0];
								String sAppid = null;
								
								// When the server's id maps to a primary app id, appId becomes the
								// primary and sAppid keeps the id that was sent, so records and
								// callbacks are keyed by the primary id. Without a mapping, sAppid
								// stays null.
								String pAppId = AoeUtil.getAppIdBySecondAppId(appId, session.getContext());
								if(pAppId != null){
									sAppid = appId;
									appId = pAppId;
								}
								AppRecord record = AccountCache.getInstance(session.getContext()).getRecord(appId);
								
								Log.showTestInfo(TAG, "findoutapp:" + appId + "," + record);
								
								if (record != null) {
									// The existing record takes the new token and the secondary
									// id. A row with no mapping writes null into secondAppId.
									record.token = appToken;
									record.secondAppId = sAppid;
										
									AccountCache.getInstance(session.getContext()).saveRecord(record);
									
									Log.showTestInfo(TAG, "update:" + appId	+ "," + record);
								} else {
									//服务器给的reg中存在，但本地没有，添加记录
									AoeAppInfo appInfo = AoeInstalledAppFinder.getInstance(session.getContext()).getAppInfo(appId);
									// A record is created only when AoeInstalledAppFinder returns
									// info for the app. Otherwise nothing is saved to
									// AccountCache, but the property and callback steps below
									// still run for this row.
									if(appInfo != null){
										AppRecord newRecord = new AppRecord(appId, appInfo.packageName, appToken);
										newRecord.secondAppId = sAppid;
										Log.showTestInfo(TAG, "addapp:" + appId	+ "," + newRecord);
										AccountCache.getInstance(session.getContext()).saveRecord(newRecord);
									}else{
										Log.showTestInfo(TAG, "warn findversion null:" + appId	+ "," + record);
									}
								}
								
								// The property is written only once per app and never with an
								// empty token.
								if (!AoeHelperInternal.getInstance().isPropExists(appId) && !TextUtils.isEmpty(appToken)) {
									AoeHelperInternal.getInstance().setProperty(appId, appToken);
									
									Log.showTestInfo(TAG, "setProperty in sdcard/.AOE/" + appId);
								}
								
								// If the in-process callback throws, the token is saved as a "reg"
								// message and the app is woken, so the app can still receive its
								// registration.
								try {
									ProcessorUtil.callbackRegister(session.getContext(), appId, "reg",
											appToken, sAppid);
								} catch (RemoteException e) {
									Log.showTestInfo(TAG, "callreg err:" + e.getMessage());
	                                ProcessorUtil.saveMessageAndWakeUp(session.getContext(), appId,
	                                        "reg",
	                                        appToken.getBytes(),
	                                        null, null, null,sAppid);
	                                e.printStackTrace();
	                            }
							}
							
							// The log upload is attempted only when clearIfOverLimit returns false
							// and the read log text is non-empty with a positive total size.
							if (!ReportLogFile.clearIfOverLimit()) {
                                String requestContent = ReportLogFile.readAllLogs();
                                boolean isReport = !"".equals(requestContent) && ReportLogFile.getTotalSize() > 0;
                                
                                if (isReport) {
                                    // The report becomes a "log" AoeRequest, which MsgConverter
                                    // turns into a LOG message whose declared length is capped at
                                    // 2048. The POST reply branch below also handles this appId
                                    // specially.
                                    final AoeRequest task = new AoeRequest();
                                    task.seq = "99";
                                    task.appId = "999999999998";
                                    task.content = requestContent.getBytes();
                                    task.type = "log";
                                    task.expireTime = AoeUtil.getExpireTime();
                                    task.packageName = AoeUtil.getCurrentPackageName(session.getContext());

                                    AoiMessageEntry entry = new AoiMessageEntry();// 存到发送队列，发log
                                    entry.msgId = task.seq;
                                    entry.expireTime = task.expireTime;
                                    entry.payload = task;
                                    entry.message = MsgConverter.buildMessage(task,session.getContext());

                                    // The report is queued for sending rather than written on the
                                    // session here; its queue key is the fixed msgId "99".
                                    AoiRuntime.sendQueue.enqueue(entry);
                                }
                            }
							}
                        
                        // This is still inside the 200 branch: whether the token was empty or not,
                        // the registration is recorded and queued "reg" entries are dropped.
                        AoiPushSetting.updateFusionREG("reg", session.getContext());
                    	ActionTracker.getInstance(session.getContext()).mark("reg");
                    	AoiRuntime.receiveQueue.removeByType("reg");
                    	
                    } else if (rsp.getStatusCode() == StatusCode._201) {
                    	// 201: an uplink SMS carrying the LID and the IMSI is sent to the gateway.
                    	// Any exception is only logged, and the service state is not changed.
                    	try {
                    		Log.showTestInfo(TAG, "receive 201,send uplink SMS message..");
                            boolean isPrivate = AoeUtil.checkAoeConfig(session.getContext());
                            String lid = AoiPushSetting.readLidFace(session.getContext(), isPrivate, null);
                            String messageContent = "ZCAOI:LID=" + lid + ";IMSI="
                                    + SimUtil.getImsi(session.getContext());
                            AoeUtil.sendSmsToGateway(session.getContext(), messageContent);
                            
						} catch (Exception e) {
							Log.showTestInfo(TAG, "receive 201,send uplink SMS Exception："+e.getMessage());
						}
                    	//LID上报，上行短信
                    }
                    else if (rsp.getStatusCode() == StatusCode._195) {
                    	// 195: the stored gateway passkey is blanked and the state moves to
                    	// AOI_PASSKEY_GETTING.
                    	Log.showTestInfo(TAG, "receive 195,Remove the passkey");
						// 删除passkey
						if (session != null) {
							AoiPushSetting.updateAoiGwPasskey(session.getContext(), "");
						}
                        //密钥错误状态
                        AoiRuntime.aoiHandler.setServiceState(AoeState.AOI_PASSKEY_GETTING);
                    }
                    
                    break;
                }
                case ACT: { // HEARTBEAT
                    // A 200 heartbeat reply cancels the reconnect alarm and stores the reply time.
                    // Any other status is only logged, but "heart" is marked either way.
                    if (rsp.getStatusCode() == StatusCode._200) {
                    	Log.showTestInfo(TAG, "receiver heart respone");
                    	session.alarmScheduler.cancelReconnect();
						AoePrefs.saveHeartbeat(session.getContext(), System.currentTimeMillis());
                    } else {
                    	Log.showTestInfo(TAG, "receiver heart respone===" + rsp.getStatusCode());
                    }
                    ActionTracker.getInstance(session.getContext()).mark("heart");
                   
                    break;
                }
                
                case LOG: {
                    // After a failed upload the logs are kept unless ReportLogFile reports them
                    // near its limit. After a successful upload they are always cleared.
                    if (rsp.getStatusCode() != StatusCode._200) {
                        if (ReportLogFile.isNearLimit()) {
                            ReportLogFile.clearLogs();
                        }
                    } else {
                        ReportLogFile.clearLogs();
                    }
                    break;
                }

                case POST: {
                    // The reply's MSEQ is the key for the queued request. If no entry or payload
                    // is found, the reply is ignored and nothing is removed.
                    final String msgId = rsp.getMSEQ() + "";

                    AoeRequest task = null;
                    AoiMessageEntry entry = AoiRuntime.receiveQueue.findById(msgId);
                    if (entry != null) {
                        task = entry.payload;
                    }

                    if (task == null) {
                    	Log.showTestInfo(TAG, "DefaultMessageProcessor processPOST task is null");
                        break;
                    }

                    try {
                        String statusText = rsp.getStatusCode().toString();
                        boolean isOk = rsp.getStatusCode() == StatusCode._200;
                        if (isOk) {
                            // Requests under this appId are the internal report ones. On success
                            // the entry is removed by task.seq and the business file is deleted,
                            // and the break leaves the switch before the common mark-and-remove
                            // tail.
                            if (task.appId.equals("999999999998")) {
                                AoiRuntime.receiveQueue.removeById(task.seq);

                                File file = new File(BusinessReceiver.businessFile);
                                if (file.exists()) {
                                    file.delete();
                                }
                                break;
                            } else {
                                ProcessorUtil.callbackResult(session.getContext(), task.appId,
                                        "POSTSUCC",
                                        task.content, statusText);
                            }
                        } else {
                        	Log.showTestInfo(TAG, "POSTRSP error code:" + rsp.getStatusCode().value() + " - " + rsp.getStatusCode().getDesc());
                            // A failed internal report is handed back to ReportStarter with its
                            // content; it also skips the common tail.
                            if (task.appId.equals("999999999998")) {
                                AoiRuntime.receiveQueue.removeById(task.seq);
                                ReportStarter.startWriting(session.getContext(), new String(task.content));
                                break;
                            }else {
	                            ProcessorUtil.callbackResult(session.getContext(),
	                                    task.appId, "POSTFAILD",
	                                    task.content, statusText);
                            }
                        }
                    } catch (RemoteException e) {
                    	// If the app cannot be called back, the request is saved with its original
                    	// type and content and the app is woken. The entry is still removed below.
                    	Log.showTestInfo(TAG, "callres err:" + e.getMessage());
                        ProcessorUtil.saveMessageAndWakeUp(session.getContext(),
                                task.appId, task.type, task.content, null, null, null, null);
                    }

                    ActionTracker.getInstance(session.getContext()).mark(task.seq);

                    // The entry is removed by msgId, the key it was found under.
                    AoiRuntime.receiveQueue.removeById(msgId);
                    break;
                }
                case PSTA: {
                    // Same pattern as POST, but the callback passes the request type as its
                    // content bytes; MsgConverter builds PSTA only for "pushOn" and "pushOff".
                    final String msgId = rsp.getMSEQ() + "";
                    AoeRequest task = null;
                    AoiMessageEntry entry = AoiRuntime.receiveQueue.findById(msgId);
                    if (entry != null) {
                        task = entry.payload;
                    }
                    if (task == null) {
                    	Log.showTestInfo(TAG, "DefaultMessageProcessor processPSTA task is null");
                        break;
                    }
                    
                    try {
                        String statusText = rsp.getStatusCode().toString();
                        boolean isOk = rsp.getStatusCode() == StatusCode._200;
                        if (isOk) {
                            ProcessorUtil.callbackResult(session.getContext(),
                                    task.appId, "PSTASUCC",
                                    task.type.getBytes(), statusText);
                        } else {
                        	Log.showTestInfo(TAG, "PSTARSP error Code:" + rsp.getStatusCode().value() + " - " + rsp.getStatusCode().getDesc());
                            ProcessorUtil.callbackResult(session.getContext(),
                                    task.appId, "PSTAFAILD",
                                    task.type.getBytes(), statusText);
                        }
                    } catch (RemoteException e) {
                    	Log.showTestInfo(TAG, "psta err:" + e.getMessage());
                        ProcessorUtil.saveMessageAndWakeUp(session.getContext(),
                                task.appId, task.type, task.content, null, null, null, null);
                    }

                    ActionTracker.getInstance(session.getContext()).mark(task.seq);

                    AoiRuntime.receiveQueue.removeById(msgId);
                    break;
                }
                default: {
                	Log.showTestInfo(TAG, "LongIpMessageProcessor RSP NOTHING EQUALS AOIMETHOD = " + fromMethod);
                    break;
                }
                }
                break;
            }
            default: {
                // Any other message type gets its generic reply with status 418. The cast relies
                // on toResponse returning an RSP.
                response = message.toResponse();
                ((RSP) response).setStatusCode(StatusCode._418);
            }
        }
        return response;
    }

	/**
	 * Delivers a notification to its app and builds the reply. It returns status 191 when no
	 * target app id remains after mapping; otherwise it returns the plain reply, even when the
	 * message id was already seen or the callback failed.
	 */
	private IAoiMessage processNoti(NOTI noti) {
        RSP response;
        // Gzip content is replaced in place with the unpacked bytes, so both the callback and the
        // saved fallback get plain content.
        if (noti.getContentEncoding() == NotiPostBase.ContentEncoding.gzip) {
            noti.setContent(ByteUtil.unGZip(noti.getContent()));
        }

        String dstAppid = noti.getDstAppid();
		String mainAppId = null;
		// Same secondary-to-primary mapping as in registration: dstAppid becomes the primary id,
		// and mainAppId keeps the id carried by the message.
		String pAppId = AoeUtil.getAppIdBySecondAppId(dstAppid, session.getContext());
		if(pAppId != null){
			mainAppId = dstAppid;
			dstAppid = pAppId;
		}
		String messageId = noti.getClientMsgId();
		byte[] content = noti.getContent();
		int msgType = noti.getPushType();
		String messageProperty = noti.getPushProperty();

        if (dstAppid == null || "".equals(dstAppid)) {
            response = noti.toResponse();
            response.setStatusCode(StatusCode._191);
            return response;
        }
			
		final MessageIdCache messageIdCache = MessageIdCache.getInstance(session.getContext());
		// A message id already in the cache means a repeat delivery: the app is not called again,
		// but the reply is still returned.
		final MessageRecord existingMsgId = messageIdCache.get(messageId);
		
		if (existingMsgId == null) {
			// clear() is called before each new id is stored, so whatever clear() keeps decides
			// how far back repeated ids are still caught.
			messageIdCache.clear();
			String currentTime = String.valueOf(System.currentTimeMillis());
			MessageRecord msgRecord = new MessageRecord(messageId, currentTime);
			messageIdCache.put(msgRecord);

			try {
				Log.showTestInfo(TAG, "pushProperty" + messageProperty + ",msgId" + messageId);
				ProcessorUtil.callbackNotification(session.getContext(), dstAppid, msgType, messageProperty,
						"notiResp", content, messageId, mainAppId);
			} catch (RemoteException e) {
				Log.showTestInfo(TAG, "callbackNOTI RemoteException:" + e.getMessage());
				// On RemoteException the notification is saved with its property, push type and
				// message id, and the app is woken so it can receive it later.
				ProcessorUtil.saveMessageAndWakeUp(session.getContext(), dstAppid,
						"notiResp", content, messageProperty, msgType + "", messageId, mainAppId);
			}
			
		}
        
        return noti.toResponse();
    }
}
