/*
 * Incremental parser for AOI messages that arrive as a byte stream: callers append chunks, then
 * call getMessage until it returns null. Bytes collect in a ByteCache. getHeader scans for a blank
 * line (\n\n or \r\n\r\n), removes the header bytes and passes them to HeaderParser. For NOTI,
 * POST and LOG, the body of Content-Length bytes is then cut from the cache. If the body is not
 * complete yet, the parsed header is kept in message, so the next call goes straight to the body
 * instead of scanning again. clear resets the cache, the scan cursor and the kept message
 * together.
 */
package com.synolor.gegw.aoi.parser;

import com.synolor.gegw.aoi.exception.AOIMessageException;
import com.synolor.gegw.aoi.exception.AOIProtocolException;
import com.synolor.gegw.aoi.protocol.AoiMethod;
import com.synolor.gegw.aoi.protocol.IAoiMessage;
import com.synolor.gegw.aoi.protocol.LOG;
import com.synolor.gegw.aoi.protocol.NotiPostBase;

/**
 * 流数据包
 */
public class ByteBufferedMessageParser extends AbstractMessageParser {
	
	/**
	 * Holds all bytes received and not yet consumed; its last field is the scan cursor used by
	 * getHeader.
	 */
	ByteCache cache = new ByteCache();
	/**
	 * \n
	 */
	static byte endline = 0x0a;
	/**
	 * \r
	 */
	static byte CR =0x0d;
	/**
	 * Header already removed from the cache whose body has not fully arrived; it is non-null only
	 * between such calls.
	 */
	private IAoiMessage message;
	
	public void appendBytes(byte[] src){
		cache.append(src);
	}
	
	/**
	 * Copies only bytes[index, index+len), because ByteCache.append stores the whole array it is
	 * given.
	 */
	public void appendBytes(byte[] bytes, int index, int len){
		byte[] temp = new byte[len];
		System.arraycopy(bytes, index, temp, 0, len);
		cache.append(temp);
	}
	
	@Override
	public IAoiMessage getMessage() throws AOIMessageException, AOIProtocolException {
		IAoiMessage msg;
		// A kept header means its bytes were already removed from the cache, so only the body is
		// still awaited.
		if (message == null){
			msg = getHeader();
			if (msg == null){
				return null;
			}
		}else{
			msg = message;
			message =null;
		}
		// 解析 content
		if (msg.getType() == AoiMethod.NOTI || 
				msg.getType() == AoiMethod.POST ||
				msg.getType() == AoiMethod.LOG){
			int len=0;
			
			// Only LOG reaches this branch, because the outer test admits just NOTI, POST and LOG.
			if ( !(msg.getType() == AoiMethod.NOTI || msg.getType() == AoiMethod.POST)){
				len = ((LOG)msg).getContentLength();
			} else {
				len = ((NotiPostBase)msg).getContentLength();
			}
			if (len>0){
				// The body is incomplete, so the header is kept for the next call and the partial
				// body stays in the cache untouched.
				if (cache.length() < len) {
					message =msg;
					return null;
				}
				if ( !(msg.getType() == AoiMethod.NOTI || msg.getType() == AoiMethod.POST) ){
					((LOG)msg).setContent(cache.delete(0, len));
				}else{
					((NotiPostBase)msg).setContent(cache.delete(0, len));
				}
		
				//过滤最后一个 \n
				if(cache.length >0 && (cache.cache[0] == endline)){
					cache.delete(0, 1);
				}
				
				//过滤最后一个 \r\n
				if(cache.length >=2 && (cache.cache[0] == CR) && (cache.cache[1]==endline)){
					// Both trims run in turn, so a body followed by \n\r\n loses all three bytes.
					cache.delete(0, 2);
				}
			}
		}
		// Validation runs only after any body is attached; a failure is rethrown with the message
		// so the caller still knows which message failed.
		try{
			msg.validate();
		}catch(AOIProtocolException ex){
			ex.printStackTrace();
			throw new AOIMessageException(msg, ex.getStatusCode());
		}
		
		return msg;
	}
	
	/**
	 * 获取协议头
	 * @return 协议头，没有获取到则返回null
	 */
	private IAoiMessage getHeader() 
			throws AOIMessageException, AOIProtocolException{
		int len=-1;
		boolean win = false;
		
		// Restarts 3 bytes before the last scanned position so a terminator split across appends
		// is still found: with 10 bytes, last is 9 and begin is 6, so \r\n\r at 7..9 completed by
		// a new \n at 10 is matched at i=7.
		int begin = cache.last < 3 ? 0 : cache.last - 3;
		int totallen = cache.length;
		
		for (int i=begin; i<totallen; i++) {
			//1.过滤是否为 \n\n
			if ((cache.cache[i] == endline) && (i + 1 <= (totallen - 1)) && (cache.cache[i + 1]==endline)){
				// len is the header length including its terminator, used as the end index for
				// delete.
				len = i+2;
				break;
			}
			//2.过滤是 \r\n\r\n
			if((cache.cache[i] == CR) && (i + 3 <= (totallen - 1)) && (cache.cache[i + 1]==endline) 
					&&(cache.cache[i + 2]==CR) && (cache.cache[i + 3]==endline)){
				len = i+4;
				win = true;
				break;
			}
		}
		 if (len > 0){
			byte[] temp = cache.delete(0, len);
			// The cursor goes back to 0 because delete moved the remaining bytes to the front.
			cache.last=0;
			if(win){
				temp = processWindows(temp);
			}
			return HeaderParser.parseHeader(temp);
		}else{
			 // Saves how far the scan reached, so the next call does not rescan bytes known to
			 // hold no terminator.
			 if(cache.getBytes().length>0){
				cache.last= (cache.getBytes().length-1);
			 }
			return null;
		}
	}
	/**
	 * 将 \r\n 压缩为 \n
	 * @param temp 协议头字节
	 */
	public static byte[] processWindows(byte[] temp) {
		int index = 0 ;
		int size = temp.length;
		// Compacts in place with index behind i: each \r\n pair writes a single \n, so "A\r\n\r\n"
		// (5 bytes) becomes "A\n\n" (3 bytes), and a lone \r is kept.
		for(int i=0 ;i<size; i++){
			if((temp[i]==CR) && (i + 1 <= (size - 1)) && (temp[i + 1]==endline)){
				temp[index++]=temp[(i+1)];
				i++;
			}else{
				temp[index++]=temp[i];
			}
		}
		byte[] result = new byte[index];
		System.arraycopy(temp, 0, result, 0, index);
		return result;
	}
	
	public void clear() {
		// Empties the cache and resets both the cursor and the kept header, so a later stream
		// starts from a clean state.
		cache.delete(0, cache.length);
		cache.last = 0;
	
		message = null;
	}


}
