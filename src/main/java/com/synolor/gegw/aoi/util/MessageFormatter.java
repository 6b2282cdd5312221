/*
 * Builds the CRLF-terminated text of AOP 2.0 messages: start lines, key-value headers and the PSTA
 * body. The helpers append into a StringBuilder the caller supplies.
 */
package com.synolor.gegw.aoi.util;

import com.synolor.gegw.aoi.protocol.AoiMethod;
import com.synolor.gegw.aoi.protocol.PSTA;
import com.synolor.gegw.aoi.protocol.StatusCode;

/**
 * AOP报文格式化
 * 
 */
public final class MessageFormatter {
	/**
	 * Writes one line such as DST: (a,YES),(b,NO) in the map's iteration order, then a blank CRLF
	 * line. An empty map yields only the CRLF.
	 */
	public static byte[] encodePsta(PSTA psta){
		StringBuilder sb = new StringBuilder();
		if (psta.getDst().size() > 0){
			sb.append("DST: ");
			boolean needComma = false;
			for (Object dst : psta.getDst().keySet()){
				if (needComma){
					sb.append(",");
				}
				needComma = true;
				sb.append("(").append(dst).append(",")
					 .append((Boolean) psta.getDst().get(dst)?"YES":"NO").append(")");
			}
			sb.append("\r\n");
		}
		sb.append("\r\n");
		return sb.toString().getBytes();
	}
	
	public static void appendHeader(StringBuilder sb, String key, String name){
		sb.append(key).append(": ").append(name).append("\r\n");
	}
	
	public static void appendNumericHeader(StringBuilder sb, String key, int value){
		sb.append(key).append(": ").append(value).append("\r\n");
	}
	
	public static void appendRequestLine(StringBuilder sb, AoiMethod method){
		sb.append(method.toString()).append(" AOP").append("/")
		.append("2.0").append("\r\n");
	}
	
	/**
	 * RSP is joined directly to the method name, giving e.g. REGRSP AOP/2.0, followed by the
	 * status value and its description.
	 */
	public static void appendResponseLine(StringBuilder sb, AoiMethod method, StatusCode status){
		sb.append(method.toString()).append("RSP").append(" ")
		.append("AOP").append("/").append("2.0").append(" ")
		.append(status.value()).append(" ").append(status.getDesc())
		.append("\r\n");
	}
	
	/**
	 * Pads on the left to 8 characters, so 1F becomes 0000001F. Null or strings of 8 or more
	 * characters come back unchanged.
	 */
	public static String leftPadZeros(String ori){
		if (ori == null || ori.length() >= 8)
			return ori;
		String zero = "";
		for (int i = 0; i < 8 - ori.length(); i ++)
			zero = "0" + zero;
		ori = zero + ori;
		return ori;
	}
}
