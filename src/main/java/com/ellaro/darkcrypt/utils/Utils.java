package com.ellaro.darkcrypt.utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/*
	AES-GCM with a key made from a string: the output is Base64 of the random IV followed by the
	cipher text, and a wrong key fails to decrypt.
	The general key is built into the program, since the master password itself is stored with it.
 */
public class Utils {
	private static final String GENERAL_KEY = "DarkCrypt general key";
	private static final int IV_LENGTH = 12;

	public static String encryptGeneral(String text) throws Exception {
		return encrypt(text, GENERAL_KEY);
	}

	public static String decryptGeneral(String text) throws Exception {
		return decrypt(text, GENERAL_KEY);
	}

	public static String encrypt(String text, String key) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		// A new random IV on every call, so the same text and key encrypt differently each time.
		byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));

		// Example: 12 IV bytes, 5 text bytes and a 16-byte tag make 33 bytes, which encode to 44
		// Base64 characters.
		return Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array());
	}

	public static String decrypt(String text, String key) throws Exception {
		byte[] data = Base64.getDecoder().decode(text);
		// The first IV_LENGTH bytes are the IV that encrypt wrote; the rest is cipher text with
		// the tag at its end.
		Cipher cipher = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(data, IV_LENGTH));

		// doFinal checks the tag, so a wrong key or altered data throws AEADBadTagException
		// instead of returning text.
		return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
		// SHA-256 turns a key string of any length into 32 bytes, giving AES-256.
		byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// 128 is the tag length in bits.
		cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(128, iv));
		return cipher;
	}
}
