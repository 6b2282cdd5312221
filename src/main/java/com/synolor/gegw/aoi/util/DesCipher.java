/*
 * Encrypts and decrypts byte arrays with single DES in ECB mode with PKCS5 padding, building a new
 * key and Cipher on every call so no cipher state is shared. Failures in key setup or in the
 * cipher are rethrown unchanged through sneakyThrow, so callers can receive undeclared checked
 * exceptions such as InvalidKeyException.
 */
package com.synolor.gegw.aoi.util;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public final class DesCipher {
	/**
	 * The key must hold at least 8 bytes, and only the first 8 are used. Padding rounds output up
	 * to the next multiple of 8, so 5 input bytes give 8 and 8 give 16.
	 */
	public static byte[] encrypt(byte[] data, byte[] key){
		try {
	        // DES算法要求有一个可信任的随机数源  
	        SecureRandom random = new SecureRandom();  
	        // 创建一个DESKeySpec对象  
	        DESKeySpec desKey = new DESKeySpec(key);  
	        // 创建一个密匙工厂  
	        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");  
	        // 将DESKeySpec对象转换成SecretKey对象  
	        SecretKey securekey = keyFactory.generateSecret(desKey);  
	        // Cipher对象实际完成加密操作  
	        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");  
	        // 用密匙初始化Cipher对象  
	        cipher.init(Cipher.ENCRYPT_MODE, securekey, random);  
	       
	        // 现在，获取数据并加密  
	        // 正式执行加密操作  
	        return cipher.doFinal(data);  
		    } catch (Exception e) {  
			   throw DesCipher.<RuntimeException>sneakyThrow(e);
		    }  
	}
	
	/**
	 * Input must be whole 8-byte blocks encrypted with the same key, otherwise doFinal throws a
	 * block-size or padding exception.
	 */
	public static byte[] decrypt(byte[] data, byte[] key){
	    try {  
	        // DES算法要求有一个可信任的随机数源  
	        SecureRandom random = new SecureRandom();  
	        // 创建一个DESKeySpec对象  
	        DESKeySpec desKey = new DESKeySpec(key);  
	        // 创建一个密匙工厂  
	        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");  
	        // 将DESKeySpec对象转换成SecretKey对象  
	        SecretKey securekey = keyFactory.generateSecret(desKey);  
	        // Cipher对象实际完成解密操作  
	        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");  
	        // 用密匙初始化Cipher对象  
	        cipher.init(Cipher.DECRYPT_MODE, securekey, random);  
	       
	        // 现在，获取数据并解密  
	        // 正式执行解密操作  
	        return cipher.doFinal(data);  
	    } catch (Exception e) {  
		   throw DesCipher.<RuntimeException>sneakyThrow(e);
	   }  
	}
	
	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
