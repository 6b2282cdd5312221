/*
 * Builds NOTI messages, each stamped with a fresh sequence number from BaseFactory. getSync and
 * getAsync fill the same destination, source, sender, encoding and content fields and differ only
 * in the transfer mode, while getNoti returns an otherwise empty NOTI.
 */
package com.synolor.gegw.aoi.protocol.factory;

import com.synolor.gegw.aoi.protocol.ClientNumber;
import com.synolor.gegw.aoi.protocol.NOTI;
import com.synolor.gegw.aoi.protocol.NotiPostBase;
import com.synolor.gegw.aoi.protocol.NotiPostBase.ContentEncoding;

public class NotiFactory extends BaseFactory {
	public static NOTI getSync(ClientNumber dst, String dstAppID, ClientNumber src, String SendSP,
			ContentEncoding content_Encode, byte[] content) {
		NOTI noti = new NOTI();
		noti.setDst(dst);
		// Any exception from setDstAppid is ignored, so a rejected app ID leaves the NOTI without
		// it instead of failing the call.
		try {
			noti.setDstAppid(dstAppID);
		} catch (Exception e) {
		}
		noti.setSrc(src);
		noti.setSrcSP(SendSP);
		noti.setTransMod(NotiPostBase.SYNC);
		noti.setContentEncoding(content_Encode);
		noti.setContent(content);

		noti.setMSEQ(getM_SEQ());

		return noti;
	}

	public static NOTI getAsync(ClientNumber dst, String dstAppID, ClientNumber src, String SendSP,
			ContentEncoding content_Encode, byte[] content) {
		NOTI noti = new NOTI();
		noti.setDst(dst);
		try {
			noti.setDstAppid(dstAppID);
		} catch (Exception e) {
		}
		noti.setSrc(src);
		noti.setSrcSP(SendSP);

		noti.setTransMod(NotiPostBase.ASYNC);
		noti.setContentEncoding(content_Encode);
		noti.setContent(content);

		noti.setMSEQ(getM_SEQ());

		return noti;
	}

	public static NOTI getNoti() {
		NOTI noti = new NOTI();
		noti.setMSEQ(getM_SEQ());
		return noti;
	}
}
