/*
 * Parses one complete AOI message held in a single byte array. It finds the end of the header
 * (\n\n or \r\n\r\n), reduces \r\n to \n in the header with processWindows, and passes the header
 * to HeaderParser. NOTI and POST bodies take Content-Length bytes after the header, while a LOG
 * body takes every byte that remains.
 */
package com.synolor.gegw.aoi.parser;

import com.synolor.gegw.aoi.exception.AOIMessageException;
import com.synolor.gegw.aoi.exception.AOIProtocolException;
import com.synolor.gegw.aoi.protocol.AoiMethod;
import com.synolor.gegw.aoi.protocol.IAoiMessage;
import com.synolor.gegw.aoi.protocol.LOG;
import com.synolor.gegw.aoi.protocol.NotiPostBase;
import com.synolor.gegw.aoi.protocol.StatusCode;

/**
 * 直接通过字节流 
 */
public class ByteMessageParser {
	
	/**
	 * \n
	 */
	private static final byte endline = 0x0a;
	/**
	 * \r
	 */
	private static final byte CR =0x0d;
	
	public static IAoiMessage parseMessage(byte[] src) throws AOIMessageException, AOIProtocolException{
		int len=0;
		boolean win = false;
		// The first terminator found ends the header; a \n\n is tested before \r\n\r\n at each
		// position.
		for (int i=0; i<src.length;i++) { 
			if ((src[i] == endline) 
					&& (i + 1 <= (src.length - 1)) && (src[i + 1]=='\n')){
				len = i+2;
				break;
			}
			if((src[i] == CR) && (i + 3 <= (src.length - 1)) && (src[i + 1]==endline)
					&&(src[i + 2]==CR) && (src[i + 3]==endline)){
				len = i+4;
				win = true;
				break;
			}
			
			
		}
		// len stays 0 only when no terminator was found, because a match always sets it to at
		// least 2.
		if (len ==0){
			throw new AOIProtocolException(StatusCode._402);
		}
		byte[] header = new byte[len];
		System.arraycopy(src, 0, header, 0, len);
		if(win){
			//只针对 只对协议头 window \r\n
			header =	ByteBufferedMessageParser.processWindows(header);
		}
		
		// 处理Header
		IAoiMessage msg = HeaderParser.parseHeader(header);
		
		// 处理Body
		if ((msg.getType() == AoiMethod.NOTI) || (msg.getType() == AoiMethod.POST)){
			// Uses the header's Content-Length as given: if it is larger than the bytes after the
			// header, arraycopy throws.
			byte[] content = new byte[((NotiPostBase)msg).getContentLength()];
			System.arraycopy(src, len, content, 0, content.length);
			((NotiPostBase)msg).setContent(content);
		}else if (msg.getType() == AoiMethod.LOG){
			// LOG takes everything after the header, including any trailing line break.
			byte[] content = new byte[src.length - len];
			System.arraycopy(src, len, content, 0, src.length - len);
			((LOG)msg).setContent(content);
		}
		
		return msg;
	}
}
