/*
 * Holds a typed client address written as "TYPE=value". It is parsed from header text by
 * parseClientNumber and written back by toString. A batch of addresses is folded into one value of
 * the Batch type.
 */
package com.synolor.gegw.aoi.protocol;

import com.synolor.gegw.aoi.exception.AOIProtocolException;
import com.synolor.gegw.aoi.util.DigitValidator;

/**
 * Description: 终端标识<br>
 *
 */
public class ClientNumber {

	/**
	 * Description: 终端标识类型<br>
	 *
	 */
	public enum ClientNumberType {
		LID,
		/** 号码 */
		Number,
		TOKEN,
		APPID,
		/** 批量标识 */
		Batch,
		
		Group,
		SMS,
		TAG
	}

	private ClientNumberType type;

	private String value;

	public ClientNumber(ClientNumberType type, String value) {
		this.type = type;
		this.value = value;
	}

	/**
	 * Joins the members as "(A=1,B=2)". The final delete removes the trailing comma before the
	 * closing parenthesis is added.
	 */
	public ClientNumber(ClientNumber[] clientNumbers) {
		type = ClientNumberType.Batch;
		StringBuilder buff = new StringBuilder();
		buff.append("(");
		for (ClientNumber clientNumber : clientNumbers) {
			buff.append(clientNumber.toString()).append(",");
		}
		buff.delete(buff.length() - 1, buff.length());
		buff.append(")");
		this.value = buff.toString();
	}

	public ClientNumberType getType() {
		return type;
	}

	public void setType(ClientNumberType type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String toString() {
		return "" + type.toString() + '=' + value;
	}

	/**
	 * Returns null when there is no '=' after at least one character, or when the value after it
	 * is blank. Both parts are trimmed, so " Number = 123 " gives Number with value 123. An
	 * unknown type throws a 401 error.
	 */
	public static ClientNumber parseClientNumber(String clientNumber)
			throws AOIProtocolException {
		if (clientNumber.indexOf("=") > 0) {
			ClientNumberType type = null;
			int pos = clientNumber.indexOf("=");
			String typeString = clientNumber.substring(0, pos);
			try {
				type = ClientNumberType.valueOf(typeString.trim());
			} catch (IllegalArgumentException e) {
				throw new AOIProtocolException(StatusCode._401);
			}

			String value = clientNumber.substring(pos + 1).trim();
			if (value != null && !value.equals("")) {
				// Number and APPID values must be all digits, otherwise a 406 error is thrown.
				if (type == ClientNumberType.Number || type == ClientNumberType.APPID) {
					if (!DigitValidator.isDigits(value)) {
						throw new AOIProtocolException(StatusCode._406);
					}
				} 
				return new ClientNumber(type, value);
			}
		}
		return null;
	}


}
