/*
 * Builds random passwords: the constructor fixes a length and one character pool, and each
 * generatePassword call draws that many characters from the pool independently with SecureRandom.
 */
package com.ellaro.darkcrypt.utils;

import java.security.SecureRandom;

public class PasswordGenerator {
	private static final String ALPHABETS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final String NUMBERS = "0123456789";
	private static final String SYMBOLS = "!@#$%^&*()-_=+[]{};:,.<>/?";
	/***  Type 1 to 4, in the order of the generator's combo box  ***/
	private static final String[] CHARACTER_SETS = { ALPHABETS, NUMBERS, ALPHABETS + NUMBERS, ALPHABETS + NUMBERS + SYMBOLS };

	private int length;
	private String characters;

	public PasswordGenerator(int length, int type) {
		this.length = length;
		// type must be 1 to 4, or this throws ArrayIndexOutOfBoundsException; type 3, for example,
		// picks the 62 letters and digits.
		characters = CHARACTER_SETS[type - 1];
	}

	public String generatePassword() {
		SecureRandom random = new SecureRandom();
		StringBuilder password = new StringBuilder();

		// A length of zero or below skips the loop and returns an empty string.
		for (int i = 0; i < length; i++) {
			password.append(characters.charAt(random.nextInt(characters.length())));
		}
		return password.toString();
	}
}
