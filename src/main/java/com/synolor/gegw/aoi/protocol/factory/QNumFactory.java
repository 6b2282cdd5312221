/*
 * Builds a QNUM holding the phone as its AOI id, the LID, and a fresh sequence number.
 */
package com.synolor.gegw.aoi.protocol.factory;

import com.synolor.gegw.aoi.protocol.QNUM;

public class QNumFactory extends BaseFactory{

	public static QNUM getQNUM(String Phone, String LID ){
		QNUM qnum = new QNUM();
		qnum.setMSEQ(BaseFactory.getM_SEQ());
		
		qnum.setAoiId(Phone);
		qnum.setLid(LID);
		return qnum;
	}
}
