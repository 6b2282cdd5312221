/*
 * Pairs each result code with a short text, read through value() and getDesc(), and the
 * constructor is the only writer of both fields. Codes are not unique: 406, 407, 408, 409, 410,
 * 412 and 418 each sit on more than one constant with different texts. Because of this, looking a
 * constant up by its number through fromValue depends on declaration order.
 */
package com.synolor.gegw.aoi.protocol;

public enum StatusCode {
	/**
	 * HTTP STATUS
	 */
	_100(100, "Continue"), _101(101, "Switching Protocols"),
	/**
	 * Codes 190 to 195 cover header, field, address and key errors and sit between the 1xx entries
	 * and 201.
	 */
	_190(190, "AOPHeaderFormatError"), _191(191, "AOPMustValueIsNull"), _192(
			192, "AOPPropertyValueIllegal"), _193(193, "AOPTypeError"), _194(194,
			"SpIPAdressIllegal"), _195(195, "EncryptKeyError"), 
	/**
	 * HTTP STATUS
	 */
	_201(201, "Created"), _202(202, "Accepted"), _203(203, "Non-Authoritative Information"), _204(
			204, "No Content"), _205(205, "Reset Content"), _206(206, "Partial Content"), _300(
			300, "Multiple Choices"), _301(301, "Moved Permanently"), _302(302,
			"Found"), _303(303, "See Other"), _304(304, "Not Modified"), _305(
			305, "Use Proxy"), _307(307, "Temporary Redirect"),

	_399(399, "UnsupportedMethod"),

	/**
	 * The 200 constant is declared here among 4xx entries; no other constant shares 200, so
	 * fromValue still finds it.
	 */
	_400(400, "Bad Request"), _408(408, "Request Time-out UserNotBindApp/UserSetAppStop/UserSetAppNotAccept"), _409(409,
			"Conflict UserNotExist/TokenError/IMSIError"), _410(410, "AppSp Time-out"), _411(411, "Length Required"), _412(
			412, "IllegalTimestamp"), _418_1(418, "IOException"), _200(200, "OK"),

	/**
	 * In this group every suffixed constant repeats a code declared before it, so fromValue never
	 * returns them and they are reached only by name; _401 to _407 are the first holders of their
	 * codes.
	 */
	_401(401, "AOPHeaderFormatError"), _402(402, "AOPMessageLengthError"), _403(
			403, "AOPVersionError"), _404(404, "AOPMSEQ Repeat"), _405(405,
			"AOPKeywordError"), _406(406, "AuthenticationFailed"), _406_1(406,
			"Invalidation Id OR Invalidation Imsi"), _407(407,
			"TimeNotSynchronized"), _408_1(408, "UserReg AppFormat Error"), _409_1(
			409, "UserReg AppListSeparator Error"), _410_1(410,
			"UserReg UAInfoValue Error"), _406_2(406, "Message Param Format Error"), _407_2(407,
					"Message Content-Length excess limit"), _407_3(407,
					"invalidation Time Format "), _407_4(407,
					"User AppClient NotFind"), _408_2(408, "Authorized failed"), _408_4(
					408, "InValid batch Noti Number or Token"), _408_5(408,
					"An unknown exception"), _409_2(409, "Invalidation Ip Adress"), _409_4(
					409, "Router failed"), _409_5(409, "App Respone Time-out"), _410_2(
					410, "Respone Time-out"), _412_1(412, "MobileInSmsSendCircle"),

	/**
	 * Code 418 already belongs to _418_1 above, which comes first, so fromValue(418) yields
	 * "IOException" rather than this routing-failure text.
	 */
	_413(413, "IllegalAOIID"), _414(414, "NotFoundPhoneNumber"), _415(415,
			"IllegalParameterFormat"), _416(416, "TheMessageIsTooLong"), _417(
			417, "IllegalIMSI"), _418(418,
			"RoutingFailure,NotFoundTheCorrespondingTerminal"), _419(419,
			"TerminalResponseTimeout"), _420(420,
			"TheAppDoesNotBelongToTheSP"), _421(421,
			"RoutingFailure,NotFoundTheCorrespondingAPP"), _422(422,
			"SpResponseTimeout"), _423(423, "TerminalIsOffline"), _424(424,
			"TerminalDoesNotSupportTheAPP"), _425(425, "ImsiDoesNotExist"), _426(
			426, "TerminalIsUnreachable"), _427(427,
			"RoutingFailure,SPIsOffline"), _428(428,
			"RoutingFailure,NotFoundTheCorrespondingSP"), _429(429,
			"TerminalIsNotRegistered"), _430(430, "IllegalPhoneNumber"), _431(
			431, "IllegalToken"), _432(432, "SPIsNotRegistered"), _433(433,
			"AOGIsNotRegistered"), _434(434, "TooManyUsers"), _435(435,
			"WaitingForDefine"), _436(436, "WaitingForDefine"),

	/**
	 * HTTP STATUS
	 */
	_500(500, "Internal Server Error"), _501(501, "Not Implemented"), _502(502,
			"Bad Gateway"), _503(503, "Service Unavailable"), _504(504,
			"Gateway Time-out"), _505(505, "HTTP Version not supported"),

	_601(601, "ProviderConnIsGreatThanMax"), _602(602, "SyncMessageTimeout"), _603(
			603, "SyncMessageRSPErrorCode"), _604(604, "ProviderNotOnline"), _605(
			605, "ContentIllegal"), _606(606, "ToDailyMaxMessage"), _607(607,
			"SPIsStop"), _608(608, "SpNotExist"), _609(609,
			"NoEffectiveMessage"), _610(610, "BatchNumberTooMuch"), _611(611,
			"GroupNotExist"), _612(612, "TimingValueError"), _613(613,
			"LidPasswordNotExist"), _614(614, "BatchSendParamIllegal"),

	_999(999, "unknown error");

	private StatusCode(int code, String desc) {
		this.code = code;
		this.desc = desc;
	}

	// returns the first constant declared with the given code
	public static StatusCode fromValue(int value) {
		// values() lists constants in declaration order, so for example fromValue(408) gives _408
		// and never _408_1, _408_2, _408_4 or _408_5.
		for (StatusCode status : StatusCode.values()) {
			if (status.code == value) {
				return status;
			}
		}

		// A code with no constant, for example 150, raises this exception with "150" as its
		// message instead of falling back to _999.
		throw new IllegalArgumentException(Integer.toString(value));
	}

	public final String getDesc() {
		return desc;
	}

	public final int value() {
		return code;
	}

	private int code;
	private String desc;
}
