package com.synolor.gegw.aoi.protocol;

/**
 * Description: AOI Method方法名<br>
 *
 */
public enum AoiMethod {
	/**REG register method*/ REG(1), 
	/**ACT keep alive method*/ACT(2), 
	/**QNUM get account balance method*/ QNUM(3), 
	/**NOTI notify method*/ NOTI(4), 
	/**POST send message method*/ POST(5), 
	/**STAT notify status method*/ STAT(6), 
	/**INFO send device info method*/ INFO(7), 
	/**BYE unregister method*/ BYE(8), 
	/**PSTA push login status method*/ PSTA(9), 
	/**RSP response method*/ RSP(10), 
	/**ACK acknowledge method*/ ACK(11), 
	/**PASS password authentication method*/ PASS(12),
	/**LOG log method*/ LOG(13),
	/**QSP query service parameter method*/ QSP(14),
	/**QAOG query aoig list method*/ QAOG(15),
	
	
	/**INFO send device info  method 回复消息*/ 
	IRSP(20), 
	/**POST send message method 回复消息*/ 
	PRSP(21), 
	/**NOTI send notify info  method 回复消息*/ 
	NRSP(22), 
	/**未知消息*/ 
	UNKNOWN(99);

	/**
	 * Requests use 1 to 15, the typed responses 20 to 22, and UNKNOWN 99.
	 */
	private int code;
	
	private AoiMethod(int value) {
		this.code = value;
	}

	/**
	 * Returns the numeric code, not the ordinal.
	 */
	public final int getI() {
		return this.code;
	}
}
