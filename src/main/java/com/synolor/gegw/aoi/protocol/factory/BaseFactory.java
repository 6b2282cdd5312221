/*
 * Hands out message sequence numbers from one static counter that the factory subclasses share,
 * and builds bare BYE and ACT messages and a QAOG carrying an MD5 digest.
 */
package com.synolor.gegw.aoi.protocol.factory;

import com.synolor.gegw.aoi.protocol.ACT;
import com.synolor.gegw.aoi.protocol.BYE;
import com.synolor.gegw.aoi.protocol.QAOG;
import com.synolor.gegw.aoi.util.AoiDateUtil;
import com.synolor.gegw.aoi.util.ByteUtil;
import com.synolor.gegw.aoi.util.Md5Digest;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class BaseFactory {

	public static AtomicInteger M_SEQ = new AtomicInteger(1);

	/**
	 * Reset and increment run under the class lock; at Integer.MAX_VALUE the counter goes back to
	 * 1 and 1 is returned, so results stay between 1 and MAX_VALUE-1.
	 */
	public static synchronized int getM_SEQ() {
		M_SEQ.compareAndSet(Integer.MAX_VALUE, 1);
		return M_SEQ.getAndIncrement();
	}

	public static long getTimestamp() {
		return System.currentTimeMillis();
	}

	public static BYE getBYE() {
		BYE bye = new BYE();
		bye.setMSEQ(getM_SEQ());
		return bye;
	}

	public static ACT getACT() {
		ACT act = new ACT();
		act.setMSEQ(getM_SEQ());
		return act;
	}

	public static QAOG getAppToAoidnsQAOG(String SPID, String SPkey) {
		long timestamp = getTimestamp();
		Date date = new Date(timestamp);
		String formatDate = AoiDateUtil.formatCompact(date);
		// SPID, key and the compact date of the very timestamp placed in the QAOG are joined
		// without separators, then hashed with MD5 and hex-encoded.
		String toBeDigestValue = SPID + SPkey + formatDate;
		String digestValue = ByteUtil.bytesToHexstr(Md5Digest.digest(toBeDigestValue.getBytes()));

		QAOG qaog = new QAOG(SPID, digestValue, timestamp, getM_SEQ());
		return qaog;
	}
}
