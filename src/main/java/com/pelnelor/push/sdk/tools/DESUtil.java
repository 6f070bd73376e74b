/*
 * Both directions go through one crypt helper using DES in ECB mode with PKCS5 padding, and a new
 * Cipher is built on each call. UTF-8 text is padded to whole 8-byte blocks: a 5-byte text
 * encrypts to 8 bytes, which is 12 Base64 characters.
 */
package com.pelnelor.push.sdk.tools;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES for texts kept in the database: encrypt gives Base64 text, decrypt takes it back. A null
 * text stays null.
 */
public class DESUtil
{
	/**
	 * DES takes exactly 8 key bytes, and DESKeySpec reads the first 8.
	 */
	private static final byte[]	s_key	= "PnPushSd".getBytes(StandardCharsets.US_ASCII);
	
	public static String encrypt(String text)
	{
		if (text == null)
		{
			return null;
		}
		byte[] bytes = crypt(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8));
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}
	
	public static String decrypt(String text)
	{
		if (text == null)
		{
			return null;
		}
		return new String(crypt(Cipher.DECRYPT_MODE, Base64.decode(text, Base64.NO_WRAP)), StandardCharsets.UTF_8);
	}
	
	private static byte[] crypt(int mode, byte[] input)
	{
		try
		{
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(s_key)));
			return cipher.doFinal(input);
		}
		catch (Exception e)
		{
			// Wrong ciphertext, such as a length that isn't a multiple of 8 or bad padding, is
			// rethrown unchecked. Invalid Base64 fails earlier in decrypt, with the exception
			// Base64 itself throws.
			throw new IllegalStateException("DES failed", e);
		}
	}
}
