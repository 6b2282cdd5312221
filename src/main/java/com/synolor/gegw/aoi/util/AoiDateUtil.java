/*
 * Formats and parses timestamps in the compact yyyyMMddHHmmss.SSS form. Each SimpleDateFormat
 * instance is shared, and that class keeps mutable state between calls, so every use of one is
 * wrapped in its own lock.
 */
package com.synolor.gegw.aoi.util;

import com.synolor.gegw.aoi.exception.AOIProtocolException;
import com.synolor.gegw.aoi.protocol.StatusCode;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;

public final class AoiDateUtil {
	
	private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private static final SimpleDateFormat compactFormat = new SimpleDateFormat("yyyyMMddHHmmss.SSS");
	
	private static ReentrantLock dateTimeLock = new ReentrantLock();
	private static ReentrantLock dateLock = new ReentrantLock();
	private static ReentrantLock compactLock = new ReentrantLock();
	
	/**
	 * The result is 18 characters: 14 date-time digits, a dot, then 3 millisecond digits.
	 */
	public static String formatCompact(Date d){
		String dateStr = null;
		compactLock.lock();
		dateStr = compactFormat.format(d);
		compactLock.unlock();
		return dateStr;
	}
	
	/**
	 * Returns epoch milliseconds, and turns any text the pattern rejects into a protocol error
	 * with status 407.
	 */
	public static long parseCompact(String dateStr) throws AOIProtocolException{
		Date d = null;
		try {
			compactLock.lock();
			d = compactFormat.parse(dateStr);
			return d.getTime();
		} catch (ParseException e) {
			throw new AOIProtocolException(StatusCode._407);
		} finally {
			compactLock.unlock();			
		}
	}
}
