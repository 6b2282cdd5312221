/*
 * Growable byte buffer that the parsers use as a queue: bytes are appended at the end and removed
 * from the front with delete. length counts the valid bytes in cache, and the array doubles in
 * size as needed. last is a scan cursor that the parser sets and reads.
 */
package com.synolor.gegw.aoi.parser;

import java.util.Arrays;

public class ByteCache {
	public static final int Default_Init_Length=1024;
	byte[] cache;
	/**
	 * Number of valid bytes; slots from length up to cache.length hold no data.
	 */
	int length = 0;

	/**
	 * 标记上次每次解析最后的 cursor(游标)
	 */
	int last = 0;

	public ByteCache() {
		this(Default_Init_Length);
	}

	public ByteCache(int initLength) {
		cache = new byte[initLength];
	}
	
	public byte byteAt(int i){
		if ((i >=0) && (i < length)){
			return cache[i];
		}else{
			throw new ArrayIndexOutOfBoundsException();
		}
	}
	
	public void append(byte[] src){
		if ((length + src.length) > cache.length){
			// buffer expend
			int biggerCache = cache.length;
			while (biggerCache < (length + src.length)){
				// Doubles the size until the data fits: 1024 slots holding 1000 bytes plus a
				// 3000-byte chunk grow to 2048, then to 4096.
				biggerCache = biggerCache << 1;
			}
			byte[] newCache = new byte[biggerCache];
			System.arraycopy(cache, 0, newCache, 0, length);
			cache = newCache;
		}
		System.arraycopy(src, 0, cache, length, src.length);
		length += src.length;
	}
	/**
	 * 后缀
	 */
	public void append(byte b){
		if ((length + 1) > cache.length){
			// buffer expend
			int biggerCache = cache.length;
			while (biggerCache < (length + 1)){
				biggerCache = biggerCache << 1;
			}
			byte[] newCache = new byte[biggerCache];
			System.arraycopy(cache, 0, newCache, 0, length);
			cache = newCache;
		}
		cache[length++] = b;
	}
	
	public int length() {
		return length;
	}

	public byte[] delete(int i, int len) {
		// The second argument is an end index, not a count: the range [i, len) is returned, the
		// tail moves down to i, and the freed slots at the end are zeroed.
		if ((i >= 0) && (len >= i) && (len <= length)){
			byte[] clone = new byte[len-i];
			System.arraycopy(cache, i, clone, 0, len-i);
			System.arraycopy(cache, len, cache, i, length - len);
			length -= (len - i);
			Arrays.fill(cache, length, length + len-i, (byte)0);
			return clone;
		}else{
			throw new ArrayIndexOutOfBoundsException();
		}
	}
	
	/**
	 * Returns a copy of only the valid bytes, so its length equals length.
	 */
	public byte[] getBytes(){
		byte[] src = new byte[length];
		System.arraycopy(cache, 0, src, 0, length);
		return src;
	}
}
