/*
 * Buffers incoming binary AOP frames and turns each complete frame into the text form of the
 * message. Callers append raw bytes with appendBytes, then call getMessage repeatedly. It returns
 * null until a whole frame is buffered, then removes exactly that frame from the shared cache and
 * returns it. decoding then reads the type at byte 3 and the message serial. It either puts a
 * rebuilt text header in front of the content, DES-decrypted when a key is given, or serializes an
 * ACT, BYE or RSP object. Every frame starts with 3 version bytes and 1 type byte, followed by
 * type-specific segments sized by the static lengths below.
 */
package com.synolor.gegw.aoi.parser;

import com.synolor.gegw.aoi.exception.AOIException;
import com.synolor.gegw.aoi.exception.AOIProtocolException;
import com.synolor.gegw.aoi.instance.Registry;
import com.synolor.gegw.aoi.protocol.ACT;
import com.synolor.gegw.aoi.protocol.AoiMethod;
import com.synolor.gegw.aoi.protocol.BYE;
import com.synolor.gegw.aoi.protocol.ClientNumber;
import com.synolor.gegw.aoi.protocol.IAoiMessage;
import com.synolor.gegw.aoi.protocol.RSP;
import com.synolor.gegw.aoi.protocol.StatusCode;
import com.synolor.gegw.aoi.util.DesCipher;
import com.synolor.gegw.aoi.util.MessageFormatter;

public class DecodingBufferedMessageParser {
	/**
	 * Segment sizes: version (3), type (1), user head (tag, subtype, 2-byte length), result head
	 * (one unchecked byte, 2-byte length), MSEQ (tag 0x02 plus 4-byte serial) and content head
	 * (tag 0x04 plus 2-byte length); every offset below adds these, so changing one shifts all
	 * later fields.
	 */
	private static int versionLength = 3;
	private static int commandTypeLength = 1;
	private static int userHeadLength = 4;
	private static int resultHeadLength = 3;
	private static int mseqLength = 5;
	private static int contentHeadLength = 3;
	
	/**
	 * Holds appended bytes not yet returned; getMessage deletes from its front only once a full
	 * frame is present, so a partial frame carries over to later calls.
	 */
	ByteCache cache = new ByteCache();
	
	/**
	 * Shift binds tighter than &, so the mask is 0xff << offset, which drops sign extension; byte
	 * 0x81 at offset 8 gives 0xFFFF8100 masked to 0x8100 (33024), and OR-ing two calls builds a
	 * big-endian 16-bit length.
	 */
	private int intByte(byte b, int offset) {
		int temp = b << offset;
		temp = temp & 0x000000ff << offset;
		return temp;
	}

	public DecodingBufferedMessageParser(){
		
	}
	
	public void appendBytes(byte[] bs){
		cache.append(bs);
	}
	/**
	 * Each isContains helper returns the index just past its segment, or -1 while the cache is
	 * still too short, so the chain stops with null and leaves the cache untouched. Example for
	 * type 0x05 with content length n: header 0-3, MSEQ 4-8, content head 9-11, content from 12,
	 * so 12+n bytes are deleted and returned.
	 */
	public byte[] getMessage() throws AOIException{
		byte[] bs = null;
		int start = 0;
		int end = start + versionLength + commandTypeLength;
		if(cache.length() >= end){
			//判断消息类别
			byte tag = cache.byteAt(end -1);
			 if(tag == 0x01){//regist
				int seg0 = isContainsUser(end);
				if( seg0 == -1){return null;}
				int seg1 = isContainsMSEQ(seg0);
				if(seg1 == -1){return null;}
				int seg2 = isContainsContent(seg1);
				if(seg2 == -1){return null;}
				bs = cache.delete(start, seg2);
			}else if(tag == 0x02){//response
				int seg0 = isContainsResult(end);
				if( seg0 == -1){return null;}
				int seg1 = isContainsMSEQ(seg0);
				if(seg1 == -1){return null;}
				int seg2 = isContainsContent(seg1);
				if(seg2 == -1){return null;}
				bs = cache.delete(start, seg2);
			}else if(tag == 0x03 || tag == 0x09){//act bye
				int seg2 = isContainsMSEQ(end);
				if(seg2 == -1){return null;}
				bs = cache.delete(start, seg2);
			}else if(tag == 0x04 || tag == 0x06 || tag == 0x08 || tag == 0x0A || tag == 0x0C){//act noti post bye psta responses
				int seg1 = isContainsResult(end);
				if( seg1 == -1){return null;}
				int seg2 = isContainsMSEQ(seg1);
				if(seg2 == -1){return null;}
				bs = cache.delete(start, seg2);
			}else if(tag == 0x05 || tag == 0x07 || tag == 0x0B || tag == 0x0D){//noti post psta log
				int seg1 = isContainsMSEQ(end);
				if(seg1 == -1){ return null;}
				int seg2 = isContainsContent(seg1);
				if(seg2 == -1){return null;}
				bs = cache.delete(start, seg2);
			}else if(tag == 0x0E){//log response
				// Log responses carry a result and MSEQ but no content segment, so the frame ends
				// right after the MSEQ.
				int seg0 = isContainsResult(end);
				if(seg0 == -1){return null;}
				int seg1 = isContainsMSEQ(seg0);
				if(seg1 == -1){return null;}
				bs = cache.delete(start, seg1);
			}else if(tag == 0x63 || tag == 0x64){
				throw new AOIException("message is UNKNOWN");
			}else{//throw
				throw new AOIProtocolException(StatusCode._405);
			}
		}
		
		return bs;
	}
	/**
	 * 如果包含"IMSI数据域长度（2个字节）"和"IMSI主叫前缀、实际IMSI
	 * （即IMSI主叫前缀+ IMSI割接前缀+ IMSI本号）"
	 * @return	-1为缓存中的长度小于基本负载长度
	 */
	private int isContainsUser(int start) throws AOIProtocolException {
		int end = -1;
		int offset = start + userHeadLength;
		if( cache.length() < offset){ return end;};
		
		// The subtype must be 0 or 1 and is read back later at frame index 5; a bad tag or subtype
		// fails with 405, a length above 100 with 402.
		int seg1 = cache.byteAt(offset - 4) - 0;
		if(seg1 != 0x01){throw new AOIProtocolException(StatusCode._405);}
		
		seg1 = cache.byteAt(offset - 3);
		if(seg1 != 0x01 && seg1 !=0x00){throw new AOIProtocolException(StatusCode._405);}
		
		int len = intByte(cache.byteAt(offset - 2), 8) | intByte(cache.byteAt(offset - 1), 0);
		if(len<0 || len>100){throw new AOIProtocolException(StatusCode._402);}
		if(cache.length() < offset + len ){ return end; }
		
		end = offset +len;
		
		return end;
	}

	/**
	 * The result length read here has no upper bound, unlike the user and content lengths.
	 */
	private int isContainsResult(int start) {
		int end = -1;
		int offset = start + resultHeadLength;
		if( cache.length() < offset){ return end;};
		
		int seg = intByte(cache.byteAt(offset - 2), 8) | intByte(cache.byteAt(offset - 1), 0);
		if(cache.length() < offset + seg ){ return end; }
		
		end = offset +seg;
		
		return end;
	}


	/**
	 * The MSEQ segment has a fixed size, so only its tag byte is checked here; getMessageSerial
	 * reads the 4-byte serial later.
	 */
	private int isContainsMSEQ(int start) throws AOIProtocolException {
		int end = -1;
		if( cache.length() < start + mseqLength){return end;}
		
		int seg1 = cache.byteAt(start) - 0x02;
		if(seg1 != 0){throw new AOIProtocolException(StatusCode._405);}
		
		end = start + mseqLength;
		
		return end;
	}
	
	private int isContainsContent(int start) throws AOIProtocolException {
		int end = -1;
		int offset = start + contentHeadLength;
		if( cache.length() < offset){ return end;};
		
		int seg1 = cache.byteAt(offset - 3) - 0x04;
		if(seg1 != 0){throw new AOIProtocolException(StatusCode._405);}
		
		int seg = intByte(cache.byteAt(offset - 2), 8) | intByte(cache.byteAt(offset - 1), 0);
		if(seg<0 || seg>4096){throw new AOIProtocolException(StatusCode._402);}
		if(cache.length() <  offset + seg ){ return end; }
		
		end = offset +seg;
		
		return end;
	}
	
	
	/**
	 * Uses the first two frame bytes as signed decimals, so bytes 1 and 0 give "AOP/1.0"; the
	 * third version byte is not read.
	 */
	private String getVersion(byte[] b) {
		String ver = "AOP/" + b[0];
		ver += '.';
		ver += b[1];
		return ver;
	}

	public int getType(byte[] bs) {
		return bs[3];
	}
	/**
	 * Follows the same layout as getMessage to find where the MSEQ segment ends, then reads its
	 * last 4 bytes as a big-endian int. Example for type 0x02 with result length 3: start=7,
	 * temp=7+3+5=15, serial from bytes 11-14. Unknown types leave temp at 0 and yield -1.
	 */
	private int getMessageSerial(byte[] bs, int type) {
		int start = 0;
		int temp = 0;
		int result = 0;
		if(type == 0x01){//regist
			start = versionLength + commandTypeLength  + userHeadLength;
			int len = intByte(bs[start - 2], 8) | intByte(bs[start - 1], 0);
			temp = start + len + mseqLength;
		}else if(type == 0x02){//response
			start = versionLength + commandTypeLength + resultHeadLength;
			int len = intByte(bs[start - 2], 8) | intByte(bs[start - 1], 0);
			temp = start + len + mseqLength;
		}else if(type == 0x03 || type == 0x09){//act bye
			start = versionLength + commandTypeLength;
			temp = start + mseqLength;
		}else if(type == 0x04 || type == 0x06 || type == 0x08 || type == 0x0A || type == 0x0C){
			start = versionLength + commandTypeLength + resultHeadLength;
			int len = intByte(bs[start - 2], 8) | intByte(bs[start - 1], 0);
			temp = start + len + mseqLength;
		}else if(type == 0x05 || type == 0x07 || type == 0x0B || type == 0x0D){//noti post psta log
			start = versionLength + commandTypeLength;
			temp = start + mseqLength;
		}else if(type == 0x0E){//log response
			start = versionLength + commandTypeLength + resultHeadLength;
			int len = intByte(bs[start - 2], 8) | intByte(bs[start - 1], 0);
			temp = start + len + mseqLength;
		}else if(type == 0x64 && type == 0x65){
			temp = 0;
		}else{
			temp = 0;
		}
		
		if (temp != 0) {
			result = intByte(bs[temp - 4], 24) | intByte(bs[temp - 3], 16)
					| intByte(bs[temp - 2], 8) | intByte(bs[temp - 1], 0);
		}else{
			result = -1;
		}
		return result;
	}
	
	/**
	 * The IMSI is the user data after the 8 bytes of header and user head, decoded with the
	 * platform default charset.
	 */
	public String getImsi(byte[] bs, int type) {
		if (type != 0x01) {
			return null;
		}
		int index = versionLength + commandTypeLength + userHeadLength;
		int len = intByte(bs[index - 2], 8) | intByte(bs[index - 1], 0);

		byte[] temp = new byte[len];
		for (int i = 0; i < len; i++) {
			temp[i] = bs[index + i];
		}
		
		return new String(temp);
	}

	private byte getUserSubType(byte[] bs) {
		return bs[5];
	}

	/**
	 * The result text follows the 7 bytes of header and result head; its first space-separated
	 * token is parsed as the status, so "200 OK" gives 200. Other types or an empty result give
	 * null, and a non-numeric token makes Integer.parseInt throw NumberFormatException.
	 */
	private StatusCode getResult(byte[] bs, int type) {
		int index = 0;
		int len = 0;
		if(type == 0x02 || type == 0x04 || type == 0x06 || type == 0x08 || type == 0x0A || type == 0x0C || type == 0x0E){//response
			index = versionLength + commandTypeLength + resultHeadLength;
			len = intByte(bs[index - 2], 8) | intByte(bs[index - 1], 0);
		}
		
		if (len == 0) {
			return null;
		} else {
			byte[] temp = new byte[len];
			for (int i = 0; i < len; i++) {
				temp[i] = bs[index + i];
			}

			String s = new String(temp);
			String[] parts = s.split(" ");
			return StatusCode.fromValue(Integer.parseInt(parts[0]));
		}
	}

	/**
	 * Skips the user or result data, the MSEQ and the content head, then copies out the content;
	 * types without a branch, or a zero length, give an empty array.
	 */
	public byte[] getContent(byte[] bs, int type){
		int index = 0;
		int len = 0;
		byte[] content;
		
		if (type == 0x01) {
			index = versionLength + commandTypeLength + userHeadLength;
			len = intByte(bs[index - 2], 8) | intByte(bs[index - 1], 0);

			index = index + len + mseqLength + contentHeadLength;
			len = intByte(bs[index - 2], 8) | intByte(bs[index - 1], 0);
		}else if(type == 0x02 || type == 0x06 || type == 0x08 ){//response
			index = versionLength + commandTypeLength + resultHeadLength;
			len = intByte(bs[index - 2], 8) | intByte(bs[index - 1], 0);
			index = index + len + mseqLength + contentHeadLength;
			len = intByte(bs[index - 2], 8) | intByte(bs[index - 1], 0);
		}else if(type == 0x05 || type == 0x07 || type == 0x0B || type == 0x0D){//noti post psta log
			index = versionLength + commandTypeLength  + mseqLength + contentHeadLength;
			len = intByte(bs[index - 2], 8) | intByte(bs[index - 1], 0);
		}
		
		if (len > 0) {
			content = new byte[len];
			System.arraycopy(bs, index, content, 0, len);
		}else{
			content = new byte[0];
		}
		
		return content;
	} 
	
	/**
	 * Any type that reaches the else branch with a serial other than -1 has a matching case, so
	 * msg is set before setMSEQ; an unknown type makes getMessageSerial return -1, which raises
	 * 401.
	 */
	public byte[] decoding(byte[] binary, byte[] key) throws AOIProtocolException{
		int type = getType(binary); 
		int mseq = getMessageSerial(binary, type);
		if(mseq != -1){
			byte[] temp = binary;
			IAoiMessage msg = null;
			if(type == 0x01 || type == 0x02 || type == 0x05 || type == 0x07 || type == 0x0B || type == 0x0D){
				byte[] bs = getContent(binary, type);
				temp = addHead2Content(binary, bs, key, type, mseq);
			}else{
				if (type == 0x03) {
					msg = new ACT();
				}else if(type == 0x04) {
					msg = new RSP();
					((RSP)msg).setFromMethod(AoiMethod.ACT);
					((RSP)msg).setStatusCode(getResult(binary, type));
				}else if(type == 0x06) {
					msg = new RSP();
					((RSP)msg).setFromMethod(AoiMethod.NOTI);
					((RSP)msg).setStatusCode(getResult(binary, type));
				}else if (type == 0x08) {
					msg = new RSP();
					((RSP)msg).setFromMethod(AoiMethod.POST);
					((RSP)msg).setStatusCode(getResult(binary, type));
				}else if (type == 0x09) {
					msg = new BYE();
				}else if(type == 0x0A) {
					msg = new RSP();
					((RSP)msg).setFromMethod(AoiMethod.BYE);
					((RSP)msg).setStatusCode(getResult(binary, type));
				}else if(type == 0x0C) {
					msg = new RSP();
					((RSP)msg).setFromMethod(AoiMethod.PSTA);
					((RSP)msg).setStatusCode(getResult(binary, type));
				}else if(type == 0x0E) {
					msg = new RSP();
					((RSP)msg).setFromMethod(AoiMethod.LOG);
					((RSP)msg).setStatusCode(getResult(binary, type));
				}
				
				msg.setMSEQ(mseq);
				temp = msg.toBytes();
			}
			return temp;
		}else{
			throw new AOIProtocolException(StatusCode._401);
		}
	}

	/**
	 * Empty content becomes a bare CRLF, and any decryption error becomes status 195.
	 * Content-Length is counted on the decrypted body, and the MSEQ header, a zero-padded hex
	 * serial, is appended last for every type.
	 */
	private byte[] addHead2Content(byte[] binary, byte[] bs, byte[] key,
			int type, int mseq) throws AOIProtocolException {
		
		if (bs.length > 0) {
			if (key != null) {
				try {
					bs = DesCipher.decrypt(bs, key);
					StringBuilder sb = new StringBuilder();
					sb.append("DecryptBinaryToText: \n").append(new String(bs));
					Registry.ensureInstance();
				} catch (Exception e) {
					throw new AOIProtocolException(StatusCode._195);
				}
			}
		}else{
			bs = "\r\n".getBytes();
		}
		
		// 添加消息头
		StringBuilder sb = new StringBuilder();
		String version = getVersion(binary);
		if (type == 0x01) {
			// 第一行
			sb.append(AoiMethod.REG.toString()).append(" ").append(version)
					.append("\r\n");
			// 第二行 用户标识符
			byte userSubType = getUserSubType(binary);
			MessageFormatter.appendHeader(sb, "ID", "LID="+getImsi(binary, type));
			// The subtype is inverted in the text: subtype 0 becomes TYPE=1 and any other value
			// TYPE=0.
			MessageFormatter
					.appendHeader(sb, "TYPE", userSubType==0?"TYPE=1":"TYPE=0");

		}else if (type == 0x02){
			MessageFormatter.appendResponseLine(sb, AoiMethod.REG,getResult(binary, type));
		}else if(type == 0x05){
			MessageFormatter.appendRequestLine(sb, AoiMethod.NOTI);
			MessageFormatter.appendHeader(sb, "TRANSMOD", "0");
			MessageFormatter.appendNumericHeader(sb, "Content-Length", getContentLength(bs));
			MessageFormatter.appendHeader(sb, "DST", new ClientNumber(ClientNumber.ClientNumberType.LID,"defaultDst").toString());
		}else if(type == 0x07){
			MessageFormatter.appendRequestLine(sb, AoiMethod.POST);
			MessageFormatter.appendNumericHeader(sb, "Content-Length", getContentLength(bs));
		}
		else if(type == 0x0B){
			MessageFormatter.appendRequestLine(sb, AoiMethod.PSTA);
		}
		else if(type == 0x0D){
			MessageFormatter.appendRequestLine(sb, AoiMethod.LOG);
		}
		else if(type == 0x06){
			MessageFormatter.appendResponseLine(sb, AoiMethod.NOTI, getResult(binary, type));
		}else if (type == 0x08) {
			MessageFormatter.appendResponseLine(sb, AoiMethod.POST, getResult(binary, type));
		}
		//设置MSEQ的值
		MessageFormatter.appendHeader(sb, "MSEQ", MessageFormatter.leftPadZeros(Integer.toHexString(mseq)));
		

		byte[] temp = sb.toString().getBytes();
		byte[] result = new byte[temp.length + bs.length];
		System.arraycopy(temp, 0, result, 0, temp.length);
		System.arraycopy(bs, 0, result, temp.length, bs.length);

		return result;
	}
	
	/**
	 * Counts body bytes after the first blank line, which may be CRLFCRLF or LFLF; with neither,
	 * the whole length is returned. Example: "A: 1\r\n\r\nhello" finds the CR at 4, sets result to
	 * 8, and returns 13-8=5.
	 */
	public int getContentLength(byte[] bs){
		int len = bs.length;
		int result = 0;
		for(int i = 0; i < len; i++){
			if((bs[i] == 0x0d) && (i+3 <= len -1) && (bs[i+1]== 0x0a) && (bs[i+2]== 0x0d) && (bs[i+3]== 0x0a)){
				result = i+4;
				break;
			}else if(bs[i] == 0x0a && (i+1 <= len-1) && (bs[i+1]== 0x0a)){
				result = i+2;
				break;
			}
		}
		return len - result;
	}
}
