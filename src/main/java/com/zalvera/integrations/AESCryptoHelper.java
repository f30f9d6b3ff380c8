package com.zalvera.integrations;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for the engine's saved strings. The keys come from the SHA-512 of the seed (its first half
 * for AES, its second half for the HMAC), so the same seed gives the same keys on any machine. The
 * text is Base64 of a random IV, the AES/CBC output and an HMAC-SHA256 of both; decrypting with
 * another seed fails the HMAC check and throws.
 */
public class AESCryptoHelper {
	private static final int IV_LENGTH = 16;
	private static final int MAC_LENGTH = 32;

	public static String encrypt(String seed, String cleartext) throws Exception {
		byte[] keys = keys(seed);
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keys, 0, 32, "AES"), new IvParameterSpec(iv));
		byte[] data = cipher.doFinal(cleartext.getBytes("UTF-8"));
		byte[] res = new byte[IV_LENGTH + data.length + MAC_LENGTH];
		System.arraycopy(iv, 0, res, 0, IV_LENGTH);
		System.arraycopy(data, 0, res, IV_LENGTH, data.length);
		System.arraycopy(mac(keys, res, IV_LENGTH + data.length), 0, res, IV_LENGTH + data.length, MAC_LENGTH);
		return Base64.encodeToString(res, Base64.NO_WRAP);
	}

	public static String decrypt(String seed, String encrypted) throws Exception {
		byte[] keys = keys(seed);
		byte[] data = Base64.decode(encrypted, Base64.NO_WRAP);
		int length = data.length - MAC_LENGTH;
		if (length <= IV_LENGTH || !MessageDigest.isEqual(mac(keys, data, length), Arrays.copyOfRange(data, length, data.length))) {
			throw new GeneralSecurityException("not encrypted with this seed");
		}
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keys, 0, 32, "AES"), new IvParameterSpec(data, 0, IV_LENGTH));
		return new String(cipher.doFinal(data, IV_LENGTH, length - IV_LENGTH), "UTF-8");
	}

	private static byte[] keys(String seed) throws Exception {
		return MessageDigest.getInstance("SHA-512").digest(seed.getBytes("UTF-8"));
	}

	private static byte[] mac(byte[] keys, byte[] data, int length) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(keys, 32, 32, "HmacSHA256"));
		mac.update(data, 0, length);
		return mac.doFinal();
	}
}
