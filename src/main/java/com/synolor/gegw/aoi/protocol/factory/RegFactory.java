/*
 * Builds REG messages for four sender and receiver pairs, each with a fresh sequence number.
 * Client registrations carry a LID and IMSI, and the gateway-bound one also carries a UserAgent.
 * App and gateway registrations instead carry an MD5 digest of id, key and the compact date of the
 * timestamp sent with it, computed as in BaseFactory.
 */
package com.synolor.gegw.aoi.protocol.factory;

import com.synolor.gegw.aoi.protocol.REG;
import com.synolor.gegw.aoi.protocol.UserType;
import com.synolor.gegw.aoi.util.AoiDateUtil;
import com.synolor.gegw.aoi.util.ByteUtil;
import com.synolor.gegw.aoi.util.Md5Digest;

import java.util.Date;

public class RegFactory extends BaseFactory {
	public static REG getClientToAoiGateway(String lid, String imsi, UserAgent ua) {
		// The value passed as lid is prefixed with "LID=" to form the first field, and imsi is
		// passed separately. A null imsi marks the user as NoneNumber.
		REG reg = new REG("LID=" + lid, getM_SEQ(),
				imsi, ua);
		if(imsi == null){
			reg.setUserType(UserType.NoneNumber);
		}
		return reg;
	}

	public static REG getAppToAoiGateway(String SPID, String SPkey) {
		long timestamp = getTimestamp();
		Date date = new Date(timestamp);
		String formatDate = AoiDateUtil.formatCompact(date);
		String toBeDigestValue = SPID + SPkey + formatDate;
		String digestValue = ByteUtil.bytesToHexstr(Md5Digest.digest(toBeDigestValue.getBytes()));

		REG reg = new REG("SPID=" + SPID, digestValue, timestamp, getM_SEQ());
		return reg;
	}

	public static REG getClientToAoiDNS(String lid, String imsi) {
		// Here lid goes in as given, without the "LID=" prefix used in getClientToAoiGateway, and
		// a null imsi sets no user type.
		REG reg = new REG(lid, getM_SEQ(),imsi);
		return reg;
	}

	public static REG getAoiGatewayToAoiDNS(String aoigId, String aoigKey) {
		long timestamp = getTimestamp();
		Date date = new Date(timestamp);
		String formatDate = AoiDateUtil.formatCompact(date);
		String toBeDigestValue = aoigId + aoigKey + formatDate;
		String digestValue = ByteUtil.bytesToHexstr(Md5Digest.digest(toBeDigestValue.getBytes()));

		// The id field is prefixed "AOIID=" where the app registration uses "SPID=".
		REG reg = new REG("AOIID=" + aoigId, digestValue, timestamp, getM_SEQ());
		return reg;
		
	}

}
