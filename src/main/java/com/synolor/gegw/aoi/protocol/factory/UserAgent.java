/*
 * Reads and writes a semicolon-separated KEY=value client description covering a hex protocol
 * version, OS, device, screen size, colour count, IMEI and a token. getUAfromString and setAOIP
 * read the version the same way, and toString writes it back in hex, so a parsed version prints in
 * its input form. equals compares version, screen, colour, OS and DEV but not IMEI or UNI_TOKEN.
 */
package com.synolor.gegw.aoi.protocol.factory;

public class UserAgent {
	// AOIP=n.m.t
	int AOIP_1; // n
	int AOIP_2; // m
	int AOIP_3 = -1;// t, -1 when absent

	String OS;

	String DEV;

	// SCREEN size*size
	int SCREEN_Width;
	int SCREEN_Height;

	// COLOR colors
	int COLOR;

	String IMEI;
	 String UNI_TOKEN;
	
	
	
	
	public String getUNI_TOKEN() {
		return UNI_TOKEN;
	}

	public void setUNI_TOKEN(String uNI_TOKEN) {
		UNI_TOKEN = uNI_TOKEN;
	}

	// parses "KEY=value" pairs separated by ';' (AOIP, OS, DEV, SCREEN, COLOR, IMEI, UNI_TOKEN)
	public static UserAgent getUAfromString(String ua) {
		// Unrecognised keys are skipped and a repeated key overwrites the earlier value; a
		// recognised key with no '=' has no value[1] and throws ArrayIndexOutOfBoundsException.
		String[] args = ua.split(";");
		UserAgent userAgent = new UserAgent();
		for (int i = 0; i < args.length; i++) {
			// Splitting cuts at every '=', so "UNI_TOKEN=a=b" stores only "a".
			String[] value = args[i].split("=");
			if ("AOIP".equals(value[0])) {
				// Parts are hex: "1.a.3" gives 1, 10 and 3, and "1.a" leaves AOIP_3 at -1. A
				// single part such as "010a" is read as digit pairs, giving 1 and 10, and needs at
				// least four characters.
				String[] s = value[1].split("\\.");
				if (s != null && s.length >= 3) {
					userAgent.AOIP_1 = Integer.parseInt(s[0],16);
					userAgent.AOIP_2 = Integer.parseInt(s[1],16);
					userAgent.AOIP_3 = Integer.parseInt(s[2],16);
				} else if (s != null && s.length == 2) {
					userAgent.AOIP_1 = Integer.parseInt(s[0],16);
					userAgent.AOIP_2 = Integer.parseInt(s[1],16);
				} else {
					userAgent.AOIP_1 = Integer.parseInt(s[0].substring(0, 2),16); // AOIP_1
					userAgent.AOIP_2 = Integer.parseInt(s[0].substring(2, 4),16); // AOIP_2
				}
			} else if ("OS".equals(value[0])) {
				userAgent.OS = value[1];
			} else if ("DEV".equals(value[0])) {
				userAgent.DEV = value[1];
			} else if ("SCREEN".equals(value[0])) {
				String[] screen = value[1].split("\\*");
				userAgent.SCREEN_Width = Integer.parseInt(screen[0]);
				userAgent.SCREEN_Height = Integer.parseInt(screen[1]);

			} else if ("COLOR".equals(value[0])) {
				userAgent.COLOR = Integer.parseInt(value[1]);
			} else if ("IMEI".equals(value[0])) {
				userAgent.IMEI = value[1];
			} else if ("UNI_TOKEN".equals(value[0])){
				userAgent.UNI_TOKEN = value[1];
			}
			
		}
		return userAgent;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(64);
		sb.append("AOIP=");
		sb.append(Integer.toHexString(AOIP_1)).append(".");
		sb.append(Integer.toHexString(AOIP_2));

		if (AOIP_3 != -1) {
			sb.append(".").append(Integer.toHexString(AOIP_3)).append(";");
		} else {
			sb.append(";");
		}

		// OS and DEV are always written, as "null" when unset, while COLOR appears only if
		// positive and IMEI and UNI_TOKEN only if set.
		sb.append("OS=").append(OS).append(";");
		sb.append("DEV=").append(DEV).append(";");

		sb.append("SCREEN=").append(SCREEN_Width).append("*")
				.append(SCREEN_Height);

		if(COLOR>0){
			sb.append(";COLOR=").append(COLOR);
		}
		
		if(IMEI != null){
			sb.append(";IMEI=").append(IMEI);
		}
		if (UNI_TOKEN != null) {
			sb.append(";UNI_TOKEN=").append(UNI_TOKEN);
		}
		
		return sb.toString();
	}

	public int getAOIP_1() {
		return AOIP_1;
	}

	public void setAOIP_1(int aOIP_1) {
		AOIP_1 = aOIP_1;
	}

	public int getAOIP_2() {
		return AOIP_2;
	}

	public void setAOIP_2(int aOIP_2) {
		AOIP_2 = aOIP_2;
	}

	public int getAOIP_3() {
		return AOIP_3;
	}

	public void setAOIP_3(int aOIP_3) {
		AOIP_3 = aOIP_3;
	}

	/**
	 * The packed and two-part forms leave AOIP_3 at whatever it held before.
	 */
	public void setAOIP(String AOIP) {
		String[] s = AOIP.split("\\.");
		if (s != null && s.length >= 3) {
			AOIP_1 = Integer.parseInt(s[0],16);
			AOIP_2 = Integer.parseInt(s[1],16);
			AOIP_3 = Integer.parseInt(s[2],16);
		} else if (s != null && s.length == 2) {
			AOIP_1 = Integer.parseInt(s[0],16);
			AOIP_2 = Integer.parseInt(s[1],16);
		} else {
			AOIP_1 = Integer.parseInt(s[0].substring(0, 2),16); // AOIP_1
			AOIP_2 = Integer.parseInt(s[0].substring(2, 4),16); // AOIP_2
		}
	}

	public String getOS() {
		return OS;
	}

	public void setOS(String oS) {
		OS = oS;
	}

	public String getDEV() {
		return DEV;
	}

	public void setDEV(String dEV) {
		DEV = dEV;
	}

	public int getSCREEN_Width() {
		return SCREEN_Width;
	}

	public void setSCREEN_Width(int sCREEN_Width) {
		SCREEN_Width = sCREEN_Width;
	}

	public int getSCREEN_Height() {
		return SCREEN_Height;
	}

	public void setSCREEN_Height(int sCREEN_Height) {
		SCREEN_Height = sCREEN_Height;
	}

	public int getCOLOR() {
		return COLOR;
	}

	public void setCOLOR(int cOLOR) {
		COLOR = cOLOR;
	}

	public String getIMEI() {
		return IMEI;
	}

	public void setIMEI(String iMEI) {
		IMEI = iMEI;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj instanceof UserAgent) {
			UserAgent ua = (UserAgent) obj;
			// DEV and OS are called on this object's fields, so these must be non-null; a null in
			// the other object just gives false.
			if (AOIP_1 == ua.AOIP_1 && AOIP_2 == ua.AOIP_2
					&& AOIP_3 == ua.AOIP_3 && COLOR == ua.COLOR
					&& SCREEN_Height == ua.SCREEN_Height
					&& SCREEN_Width == ua.SCREEN_Width
					&& DEV.equals(ua.DEV) && OS.equals(ua.OS)) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
}
