/*
 * Parses the text form of an AOP message into a message object. parseHeader passes the first
 * non-blank line to parseLineOne and gathers every later "Name: value" line into a map handed to
 * setValue. parseLineOne builds the object from the method word via parseAoiMethod and parseMethod
 * and checks the AOP version. For responses it also reads the status code and reason.
 */
package com.synolor.gegw.aoi.parser;

import com.synolor.gegw.aoi.exception.AOIMessageException;
import com.synolor.gegw.aoi.exception.AOIProtocolException;
import com.synolor.gegw.aoi.protocol.ACK;
import com.synolor.gegw.aoi.protocol.ACT;
import com.synolor.gegw.aoi.protocol.AbstractAoiMessage;
import com.synolor.gegw.aoi.protocol.AoiMethod;
import com.synolor.gegw.aoi.protocol.AoigwInfoRSP;
import com.synolor.gegw.aoi.protocol.AoigwNotiRSP;
import com.synolor.gegw.aoi.protocol.AoigwPostRSP;
import com.synolor.gegw.aoi.protocol.BYE;
import com.synolor.gegw.aoi.protocol.IAoiMessage;
import com.synolor.gegw.aoi.protocol.IAoiRSPMessage;
import com.synolor.gegw.aoi.protocol.INFO;
import com.synolor.gegw.aoi.protocol.LOG;
import com.synolor.gegw.aoi.protocol.NOTI;
import com.synolor.gegw.aoi.protocol.PASS;
import com.synolor.gegw.aoi.protocol.POST;
import com.synolor.gegw.aoi.protocol.PSTA;
import com.synolor.gegw.aoi.protocol.QAOG;
import com.synolor.gegw.aoi.protocol.QNUM;
import com.synolor.gegw.aoi.protocol.QSP;
import com.synolor.gegw.aoi.protocol.REG;
import com.synolor.gegw.aoi.protocol.RSP;
import com.synolor.gegw.aoi.protocol.STAT;
import com.synolor.gegw.aoi.protocol.StatusCode;

import java.util.HashMap;
import java.util.Map;

/**
 * 此工具类用于解析标准AOP消息头部
 */
public class HeaderParser {
	public static IAoiMessage parseHeader(byte[] b)
			throws AOIMessageException, AOIProtocolException {
		String s = new String(b);
		return parseHeader(s);
	}

	/**
	 * 输入标准AOP消息头部,返回已充填头部的AOIMessage对象
	 */
	public static IAoiMessage parseHeader(String s)
			throws AOIMessageException, AOIProtocolException {
		if (s == null)
			throw new AOIProtocolException(StatusCode._402);
		// Splitting on LF and trimming each line also strips the CR of CRLF endings; text with no
		// LF at all is rejected with 402.
		String[] lines = s.split("\n");
		if (lines.length <= 1)
			throw new AOIProtocolException(StatusCode._402);

		int i = 0;
		IAoiMessage msg;
		// i ends one past the first non-blank line; if every line is blank, the last line is used
		// and parseLineOne rejects it with 401.
		while (i < lines.length) {
			if ((lines[i++]).trim().length() != 0)
				break;
		}
		msg = parseLineOne(lines[i - 1].trim());
		Map<String, String> headerMap = new HashMap<String, String>();
		while (i < lines.length) {
			lines[i] = lines[i].trim();
			if (lines[i].length() > 0) {
				// Each header must split on ": " into exactly two parts, so a value containing ":
				// " or a missing space after the colon fails with 401; a repeated name keeps its
				// last value.
				String[] pair = lines[i].split(": ");
				if (pair == null || pair.length != 2) {
					throw new AOIMessageException(msg, StatusCode._401);
				} else {
					headerMap.put(pair[0], pair[1].trim());
				}
			}
			i++;
		}
		msg.setValue(headerMap);
		return msg;
	}
	/**
	 * 首行分解。
	 */
	static IAoiMessage parseLineOne(String s) throws AOIMessageException,
			AOIProtocolException {
		// Fields are split on single spaces, so a reason phrase keeps only its first word in
		// parts[3].
		String[] parts = s.split(" ");
		if (parts.length <= 1) {
			throw new AOIProtocolException(StatusCode._401);
		}
		parts[0] = parts[0].toUpperCase();
		IAoiMessage msg = parseMethod(parts[0]);
		//解析版本
		if (parts[1] == null || !parts[1].startsWith("AOP/")) {
			throw new AOIMessageException(msg, StatusCode._405);
		} else {
			// The version must be at least 7 characters, like "AOP/1.0", and the part after "AOP/"
			// must be dot-separated digits; otherwise 403.
			if (parts[1].length() < 7)
				throw new AOIMessageException(msg, StatusCode._403);
			if (!isNumeric(parts[1].substring(4)))
				throw new AOIMessageException(msg, StatusCode._403);
		}
		// The source method is the method word minus its "RSP" suffix, so "REGISTERRSP" gives
		// "REGISTER" and then REG. The version is stored as the push version, and a status with no
		// matching constant, such as "999", fails valueOf and becomes 401.
		if (msg.getType() == AoiMethod.RSP) {
			if(parts.length <3)
				 throw new AOIMessageException(msg, StatusCode._401);
			((RSP) msg).setFromMethod(parseAoiMethod(parts[0].substring(0, parts[0].length()
					- 3)));
			((RSP) msg).setPushVersion(parts[1]);
			try {
			((RSP) msg).setStatusCode(StatusCode.valueOf("_" + parts[2]));
			}catch(IllegalArgumentException e) {
				 throw new AOIMessageException(msg, StatusCode._401);
			}
			if (parts.length > 3)
				((RSP) msg).setReason(parts[3]);

		}else {
			// Other response-capable types take only a status code, while plain requests store the
			// version instead.
			if(msg instanceof IAoiRSPMessage) {
				if(parts.length <3)
					 throw new AOIMessageException(msg, StatusCode._401);
				try {
				((IAoiRSPMessage)msg).setStatusCode(StatusCode.valueOf("_" + parts[2]));
				}catch(IllegalArgumentException e) {
					 throw new AOIMessageException(msg, StatusCode._401);
				}
			}else{
				msg.setVersion(parts[1]);
			}
		}
			return msg;
	}

	/**
	 * 把方法名解析为AoiMethod,兼容完整方法名的写法。
	 */
	static AoiMethod parseAoiMethod(String m) throws AOIProtocolException {
		// Names of up to 4 characters must match an enum constant exactly, such as IRSP. Longer
		// names ending in RSP become the generic RSP, and full names map to their short method.
		// Anything else is 405.
		AoiMethod am;
		if (m.length() <= 4) {
			try {
			am = AoiMethod.valueOf(m);
			}catch(Exception e) {
				throw new AOIProtocolException(StatusCode._405);
			}
		} else {
			if(m.endsWith("RSP")) {
				am = AoiMethod.RSP;
			}else if("REGISTER".equals(m)) {
				am = AoiMethod.REG;
			}else if("ACTIVATE".equals(m)) {
				am = AoiMethod.ACT;
			}else if("QUERYNUM".equals(m)) {
				am = AoiMethod.QNUM;
			}else if("NOTIFY".equals(m)) {
				am = AoiMethod.NOTI;
			}else if("STATE".equals(m)) {
				am = AoiMethod.STAT;
			}else if("INFORM".equals(m)) {
				am = AoiMethod.INFO;
			}else if("BYE".equals(m)) {
				am = AoiMethod.BYE;
			}else if("PUSHSTATE".equals(m)) {
				am = AoiMethod.PSTA;
			}
			else if("POST".equals(m)) {
				am = AoiMethod.POST;
			}
			else if("ACKNOWLEDGEMENT".equals(m)) {
				am = AoiMethod.ACK;
			}
			else if("UNKNOWN".equals(m)) {
				am = AoiMethod.UNKNOWN;
			}
			else
				throw new AOIProtocolException(StatusCode._405);
		}
		return am;
	}

	/**
	 * 把请求方法名转换为IAoiMessage对象
	 */
	static IAoiMessage parseMethod(String m) throws AOIProtocolException {

		// UNKNOWN comes back from parseAoiMethod but has no case here, so it ends in 405.
		AbstractAoiMessage msg;

		AoiMethod am = parseAoiMethod(m);
		switch (am) {
		case REG:
			msg = new REG();
			break;
		case ACT:
			msg = new ACT();
			break;
		case QNUM:
			msg = new QNUM();
			break;
		case QSP:
			msg = new QSP();
			break;
		case QAOG:
			msg = new QAOG();
			break;
		case NOTI:
			msg = new NOTI();
			break;
		case POST:
			msg = new POST();
			break;
		case STAT:
			msg = new STAT();
			break;
		case INFO:
			msg = new INFO();
			break;
		case BYE:
			msg = new BYE();
			break;
		case PSTA:
			msg = new PSTA();
			break;
		case RSP:
			msg = new RSP();
			break;
		case ACK:
			msg = new ACK();
			break;
		case PASS:
			msg = new PASS();
			break;
		case IRSP:
			msg = new AoigwInfoRSP();
			break;
		case NRSP:
			msg = new AoigwNotiRSP();
			break;
		case PRSP:
			msg = new AoigwPostRSP();
			break;
		case LOG:
			msg = new LOG();
			break;
		default:
			throw new AOIProtocolException(StatusCode._405);
		}
		return msg;
	}
	/**
	 * 判断版本是否为数字
	 */
	public static boolean isNumeric(String str) {
		// Each dot-separated part must be one or more digits, so "1.0" passes and "1.a" fails.
		String[] st = str.split("\\.");
		for (int i = 0, l = st.length; i < l; i++) {
			if (st[i].matches("\\d+"))
				continue;
			else
				return false;
		}

		return true;
	}

}
