/*
 * Encodes an AOI message into a compact binary frame. The String-user coding builds a text body
 * for each message type (header lines, then a blank line, then raw content). It encrypts that body
 * with DesCipher when a key is given, strips any "prefix=" from the user, and hands the result to
 * the byte-array coding. That coding writes version bytes and a numeric type code, then fields
 * that depend on the type. Each field is tagged with one byte (1 user, 2 MSEQ, 3 result, 4
 * content) and uses big-endian lengths. The byte[] message overload first parses raw bytes with
 * ByteMessageParser.
 */
package com.synolor.gegw.aoi.parser;

import com.synolor.gegw.aoi.exception.AOIMessageException;
import com.synolor.gegw.aoi.exception.AOIProtocolException;
import com.synolor.gegw.aoi.instance.Registry;
import com.synolor.gegw.aoi.protocol.AoiMethod;
import com.synolor.gegw.aoi.protocol.IAoiMessage;
import com.synolor.gegw.aoi.protocol.LOG;
import com.synolor.gegw.aoi.protocol.NOTI;
import com.synolor.gegw.aoi.protocol.NotiPostBase.ContentEncoding;
import com.synolor.gegw.aoi.protocol.POST;
import com.synolor.gegw.aoi.protocol.PSTA;
import com.synolor.gegw.aoi.protocol.REG;
import com.synolor.gegw.aoi.protocol.RSP;
import com.synolor.gegw.aoi.protocol.StatusCode;
import com.synolor.gegw.aoi.protocol.UserType;
import com.synolor.gegw.aoi.util.AoiDateUtil;
import com.synolor.gegw.aoi.util.DesCipher;
import com.synolor.gegw.aoi.util.MessageFormatter;

import java.io.ByteArrayOutputStream;
import java.util.Date;

/**
 * COde 实现
 */
public class CodingBufferedMessageParser {
	
	/**
	 * Layout after version and type: REG gets user, MSEQ and content; REG's response gets result,
	 * MSEQ and a content field that is empty unless the status is 200; ACT, BYE, ACK, INFO and QSP
	 * get MSEQ; other responses and codes 99/100 get result and MSEQ; NOTI, POST, PSTA and LOG get
	 * MSEQ and content.
	 */
	public static byte[] coding(IAoiMessage msg, byte[] content,byte[]user){
		ByteArrayOutputStream baos= new ByteArrayOutputStream(128);
		addVersion(baos, msg);
		int type =  addType(baos, msg);
		if (type == 1){ //REG
			REG req = (REG)msg;
			addUser(baos,user,req.getUserType());
			addMSEQ(baos, msg);
			addContent(baos, content);
		}else if(type == 2){ //RSP
			addResult(baos, msg);
			addMSEQ(baos, msg);
			if (((RSP)msg).getStatusCode() == StatusCode._200)
				addContent(baos, content);
			else
				addContent(baos, new byte[0]);
		}else if(type == 3 || type == 9 || type == 15 || type == 17 || type == 19){ //ACT, BYE, ACK, INFO, QSP
			addMSEQ(baos, msg);
		}else if(type == 4 || type == 10 || type == 12 || type == 14 || type == 16 || type == 18 || type == 20){ //RSP of (ACT, BYE, PSTA, LOG, ACK, INFO, QSP)
			addResult(baos, msg);
			addMSEQ(baos, msg);
		}else if(type == 6 || type == 8){  //RSP of (NOTI, POST)
			addResult(baos, msg);
			addMSEQ(baos, msg);
		}else if(type == 5 || type == 7 || type == 11 || type == 13 ){ //(NOTI, POST, PSTA, LOG)
			addMSEQ(baos, msg);
			addContent(baos, content);
		}else if(type == 99 || type == 100 ){ //unknow or rsp of unknow
			addResult(baos, msg);
			addMSEQ(baos, msg);
		}
		return baos.toByteArray();
	}
	/**
	 * 编码
	 * @param msg
	 * @param skey
	 * @return
	 */
	public static byte[] coding(IAoiMessage msg,byte[] skey, String user){
		// content stays null for ACT, BYE and other types that have no body text here, and also
		// for responses other than REG's, so no content field is written for them.
		byte[] content=null;
		
		if (msg instanceof REG){
			REG reg = (REG)msg;
			StringBuilder sb = new StringBuilder();
			
			if ( (reg.getUserType()!=null) && (reg.getUserType() == UserType.Mobile)){
				MessageFormatter.appendHeader(sb, "IMSI", "IMSI=" + reg.getIMSI());
			}
			if (reg.getMobileKey() != null){
				MessageFormatter.appendHeader(sb, "MOBILEKEY", reg.getMobileKey());
			}
			if (reg.getACC() != null){
				MessageFormatter.appendHeader(sb, "ACC", reg.getACC());
			}
			if (reg.getAPN() != null){
				MessageFormatter.appendHeader(sb, "APN", reg.getAPN());
			}
			if (reg.getACCEPTED() != null){
				MessageFormatter.appendHeader(sb, "ACCEPTED", reg.getACCEPTED());
			}
			// -1 means no timestamp; any other value is read as milliseconds and formatted in
			// compact form.
			if (reg.getTIMESTAMP()!=-1){
				MessageFormatter.appendHeader(sb, "TIMESTAMP", AoiDateUtil.formatCompact(new Date(reg.getTIMESTAMP())));
			}
			if (reg.getUA()!=null){
				MessageFormatter.appendHeader(sb, "UA", reg.getUA().toString());
			}
			
			sb.append("\r\n");
			content = sb.toString().getBytes();
			
		}else if (msg instanceof NOTI){
			NOTI noti = (NOTI)msg;
			StringBuilder sb = new StringBuilder();
			
			MessageFormatter.appendHeader(sb, "SRC", noti.getSrc().toString());
			MessageFormatter.appendHeader(sb, "DstAPPID", noti.getDstAppid());
			MessageFormatter.appendHeader(sb, "Content-Encoding",
					noti.getContentEncoding() == ContentEncoding.gzip?
							"gzip":"identity");
			MessageFormatter.appendHeader(sb, "SrcSP", "SPID=" + noti.getSrcSP());
			if (noti.getSpName() != null){
				MessageFormatter.appendHeader(sb, "SPName", "SPName=" + noti.getSpName());
			}
			if (noti.getTiming() != -1){
				MessageFormatter.appendNumericHeader(sb, "Timing", noti.getTiming());
			}
			// Content-Length is set from the actual content, replacing any earlier value; NOTI
			// writes no Content-Length header line.
			if(noti.getContent()!=null){
				noti.setContentLength(noti.getContent().length);
			}else{
				noti.setContentLength(0);
			}
			
			if (noti.getClientMsgId() != null){
				MessageFormatter.appendHeader(sb, "ClientMSGID", noti.getClientMsgId());
			}
		

			if (noti.getPushType()>=0){
				MessageFormatter.appendNumericHeader(sb, "PushType", noti.getPushType());
			}
			if (noti.getPushProperty()!=null){
				MessageFormatter.appendHeader(sb, "PushProperty", noti.getPushProperty());
			}
			
			sb.append("\r\n");
			byte[] header = sb.toString().getBytes();
			// The body is the header bytes followed by the raw content: a 40-byte header and
			// 10-byte content give a 50-byte array.
			if (noti.getContentLength() <= 0){
				content = header;
			}else{
				content = new byte[header.length + noti.getContentLength()];
				System.arraycopy(header, 0, content, 0, header.length);
				System.arraycopy(noti.getContent(), 0, content, 
						header.length, noti.getContentLength());
			}
			
		}else if (msg instanceof POST){
			POST post = (POST)msg;
			StringBuilder sb = new StringBuilder();
			
			MessageFormatter.appendHeader(sb, "DST", post.getDst().toString());
			MessageFormatter.appendHeader(sb, "DstAPPID", post.getDstAppid());
			
			if (post.getDstSp() != null){
				MessageFormatter.appendHeader(sb, "DstSP", "SPID="+post.getDstSp());
			}
			// POST writes a Content-Length header line only when content exists, and sets the
			// length to 0 otherwise.
			if (post.getContent()!=null){
				post.setContentLength(post.getContent().length);
				MessageFormatter.appendNumericHeader(sb, "Content-Length", post.getContentLength());
			}else{
				post.setContentLength(0);
			}
			
			
			MessageFormatter.appendHeader(sb, "Content-Encoding",
					post.getContentEncoding()==ContentEncoding.gzip?"gzip":"identity");
			
			sb.append("\r\n");
			byte[] header = sb.toString().getBytes();
			if (post.getContentLength() <= 0){
				content = header;
			}else{
				content = new byte[header.length + post.getContentLength()];
				System.arraycopy(header, 0, content, 0, header.length);
				System.arraycopy(post.getContent(), 0, content, 
						header.length, post.getContentLength());
			}
			
		}else if (msg instanceof PSTA){
			content = MessageFormatter.encodePsta((PSTA)msg);
			
		}else if (msg instanceof LOG){
			LOG log = (LOG)msg;
			StringBuilder sb = new StringBuilder();
			
			if (log.getContent() != null){
				log.setContentLength(log.getContent().length);
				MessageFormatter.appendNumericHeader(sb, "Content-Length", log.getContentLength());
			}else{
				log.setContentLength(0);
			}
			
			sb.append("\r\n");
			byte[] header = sb.toString().getBytes();
			if (log.getContentLength() <= 0){
				content = header;
			}else{
				// Two extra bytes hold a trailing \r\n after the content: a 20-byte header and
				// 5-byte content give 27 bytes, with the content at 20..24 and \r\n at 25..26.
				content = new byte[header.length + log.getContentLength() +2];
				System.arraycopy(header, 0, content, 0, header.length);
				content[content.length -2] =0x0d;
				content[content.length -1] =0x0a;
				System.arraycopy(log.getContent(), 0, content, 
						header.length, log.getContentLength());
			}
			
		}else if (msg instanceof RSP){
			RSP rsp = (RSP)msg;
			
			// Only the response to REG gets a body here; for other responses content stays null.
			switch (rsp.getFromMethod()){
			case REG:
				StringBuilder sb = new StringBuilder();
				
				if (rsp.getToken() != null){
					MessageFormatter.appendHeader(sb, "TOKEN", rsp.getToken());
				}
				if (rsp.getVerUrl() != null){
					MessageFormatter.appendHeader(sb, "VERURL", rsp.getVerUrl());
				}
				if (rsp.getAoi() != null){
					MessageFormatter.appendHeader(sb, "AOI", rsp.getAoi());
				}
				if (rsp.getMsgId() != null){
					MessageFormatter.appendHeader(sb, "MSGID", rsp.getMsgId());
				}
				// -1 means no Status line; HB is written only when it is positive.
				if (rsp.getStatus()!= -1){
					MessageFormatter.appendNumericHeader(sb, "Status", rsp.getStatus());
				}
				
				if (rsp.getNumber() != null){
					MessageFormatter.appendHeader(sb, "NUMBER", rsp.getNumber());
				}
				if (rsp.getPass() != null){
					MessageFormatter.appendHeader(sb, "PASS", rsp.getPass());
				}
				if (rsp.getHb() > 0){
					MessageFormatter.appendNumericHeader(sb, "HB", rsp.getHb());
				}
				if (rsp.getCnf() != null){
					MessageFormatter.appendHeader(sb, "CNF", rsp.getCnf());
				}
				
				sb.append("\r\n");
				content = sb.toString().getBytes();
			default:
				break;
			}
		}
		
		
		byte[] block = null;
		
		// With a key, the text is passed through DesCipher.encrypt; without one, it is used as is.
		// Null content stays null.
		if (content != null){
			if (content.length > 0) {
				new StringBuilder("EncryptTextToBinary: \n").append(new String(content));
				Registry.ensureInstance();
			}
			if (skey != null){
				block = DesCipher.encrypt(content, skey);
			}else{
				block = content;
			} 
		}
		// Keeps only the text after the first '=' when '=' is not the first character: "id=abc"
		// becomes "abc", while "=abc" stays unchanged.
		if (user.indexOf("=") >0){
			user = user.substring(user.indexOf("=")+1);
		}
		// The user bytes end up in the frame only for REG, the one type that writes a user field.
		return coding(msg, block, user.getBytes());
	}
	
	public static byte[] coding(byte[] message,byte[] skey, String user) throws AOIMessageException, AOIProtocolException{
		return coding(ByteMessageParser.parseMessage(message), skey,user);
	}
	
	
	
	/**
	 * Takes the text after '/' (the whole string if there is none) and writes one byte per
	 * dot-separated number, plus a trailing 0 when there are only two: "X/2.1" writes 2, 1, 0.
	 */
	private static void addVersion(ByteArrayOutputStream baos,IAoiMessage msg){
		String version = msg.getVersion();
		version = version.substring(version.indexOf("/")+1);
		String[] vv = version.split("\\.");
		for (int i=0; i<vv.length;i++) baos.write((byte)Integer.parseInt(vv[i].trim()));
		if (vv.length == 2)
		baos.write((byte)0);
	}
	
	/**
	 * The written type code also picks the layout branch in coding.
	 */
	private static int addType(ByteArrayOutputStream baos,IAoiMessage msg){
		int t = getType(msg);
		baos.write((byte)t);
		return t;
	}

	/**
	 * User field: tag 1, then 0 for Mobile or 1 for any other type, then a 2-byte length and the
	 * user bytes.
	 */
	private static void addUser(ByteArrayOutputStream baos,byte[] user,UserType ut){
		 baos.write((byte)1);
		if (ut == UserType.Mobile){
			baos.write((byte)0);
		}else{
			baos.write((byte)1);
		}
		addByte2List(baos,int2Byte(user.length, 2));
		addByte2List(baos,user);
	}
	
	
	
	/**
	 * Result field: tag 3, then the length-prefixed text "<value> <desc>" of the response's status
	 * code.
	 */
	private static void addResult(ByteArrayOutputStream baos,IAoiMessage msg){
		baos.write((byte)3);
		String s = ((RSP)msg).getStatusCode().value() + " " + 
				((RSP)msg).getStatusCode().getDesc();
		byte[] content = s.getBytes();
		addByte2List(baos,int2Byte(content.length, 2));
		addByte2List(baos,content);
	}
	
	/**
	 * MSEQ field: tag 2 followed by the sequence number as 4 big-endian bytes.
	 */
	private static void addMSEQ(ByteArrayOutputStream baos,IAoiMessage msg){
		baos.write((byte)2);
		addByte2List(baos,int2Byte(msg.getMSEQ(), 4));
	}
	
	/**
	 * Content field: null writes nothing; empty content writes the tag and a zero length; lengths
	 * above 65535 keep only their low 16 bits.
	 */
	private static void addContent(ByteArrayOutputStream baos,byte[] content){
		if(content != null){
			baos.write((byte)4);
			addByte2List(baos,int2Byte(content.length, 2));
			addByte2List(baos,content);
		}
	}
	
	/**
	 * Requests map to odd codes 1 to 19, and each response gets the next even code after its
	 * request's code, e.g. the response to NOTI is 6. A response to UNKNOWN gives 100; UNKNOWN and
	 * unmatched methods give 99.
	 */
	private static int getType(IAoiMessage msg){
		AoiMethod type = msg.getType();
		switch (type){
		case REG:  return 1; 
		case ACT: return 3; 
		case NOTI: return 5; 
		case POST: return 7; 
		case BYE: return 9;  
		case PSTA: return 11;  
		case LOG: return  13; 
		case ACK: return 15; 
		case INFO: return 17; 
		case QSP: return 19;
		case RSP: {
			RSP rsp = (RSP)msg; 			
			AoiMethod fromMethod = rsp.getFromMethod();
			switch (fromMethod){
			case REG: return 2; 
			case ACT: return 4; 
			case NOTI: return 6; 
			case POST: return 8; 
			case BYE: return 10;  
			case PSTA: return 12; 
			case LOG: return 14; 
			case ACK: return 16;
			case INFO: return 18; 
			case QSP: return 20; 
			case UNKNOWN: return 100; 
			default: return 99; 
			}
		}
		case UNKNOWN:
		default: return 99;
		}
	}
	/**
	 * Big-endian, keeping only the low len bytes: int2Byte(258, 2) gives {1, 2}, and higher bytes
	 * are dropped.
	 */
	private static byte[] int2Byte(int value, int len){
		byte[] r = new byte[len];
		for (int i=0; i<len;i++){
			r[i] = (byte)(value >>> ((len-i-1)*8));
		}
		return r;
	}
	
	private static void addByte2List(ByteArrayOutputStream baos,byte[] value){
		baos.write(value, 0, value.length);
	}
}
