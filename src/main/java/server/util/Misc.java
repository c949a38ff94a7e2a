/*
 * Shared helpers for random numbers, MD5 and PBKDF2 password hashing, time stamps, name checks,
 * random strings, bit flags and reading whole files. A password hash stores its own iteration
 * count and salt, so passwordMatches can check hashes made with any count, and accounts still
 * stored as MD5 hex keep working.
 */
package server.util;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Random;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class Misc {

	/**
	 * Plain Random serves game values; salts and generated strings use SECURE_RANDOM.
	 */
	private static final Random RANDOM = new Random();
	private static final SecureRandom SECURE_RANDOM = new SecureRandom();
	private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final int PASSWORD_ITERATIONS = 65536;

	/**
	 * A number from 0 to range - 1, so it can index an array of that length.
	 */
	public static int random(int range) {
		// A zero or negative range returns 0 instead of letting nextInt throw.
		return range <= 0 ? 0 : RANDOM.nextInt(range);
	}

	public static float randomRange(float min, float max) {
		return min + RANDOM.nextFloat() * (max - min);
	}

	public static String MD5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			// Signum 1 keeps the number positive and %032x keeps leading zeros, so the result is
			// always 32 hex digits.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A salted PBKDF2 hash of the password, stored as "pbkdf2$iterations$salt$hash" (Base64).
	 */
	public static String hashPassword(String password) {
		byte[] salt = new byte[16];
		SECURE_RANDOM.nextBytes(salt);
		return "pbkdf2$" + PASSWORD_ITERATIONS + "$" + Base64.getEncoder().encodeToString(salt) + "$"
				+ Base64.getEncoder().encodeToString(pbkdf2(password, salt, PASSWORD_ITERATIONS));
	}

	/**
	 * Whether the password matches a stored hashPassword result, or the MD5 hex of an older account.
	 */
	public static boolean passwordMatches(String password, String stored) {
		String[] parts = stored.split("\\$");
		// Anything not split into exactly four parts starting with pbkdf2 is compared as an MD5
		// hex string, ignoring case.
		if (parts.length != 4 || !parts[0].equals("pbkdf2")) {
			return MD5(password).equalsIgnoreCase(stored);
		}
		return MessageDigest.isEqual(Base64.getDecoder().decode(parts[3]),
				pbkdf2(password, Base64.getDecoder().decode(parts[2]), Integer.parseInt(parts[1])));
	}

	private static byte[] pbkdf2(String password, byte[] salt, int iterations) {
		try {
			// 256 is the key length in bits, giving a 32-byte hash.
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
					.generateSecret(new PBEKeySpec(password.toCharArray(), salt, iterations, 256)).getEncoded();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String dateAndTime() {
		// A new format per call, since SimpleDateFormat keeps internal state and is not
		// thread-safe.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/**
	 * Names of 1 to 12 letters, digits or underscores.
	 */
	public static boolean usernameAllowed(String username) {
		return username != null && username.matches("[a-zA-Z0-9_]{1,12}");
	}

	public static String generateRandomString(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(CHARACTERS.charAt(SECURE_RANDOM.nextInt(CHARACTERS.length())));
		}
		return sb.toString();
	}

	public static int setBit(int value, int bit) {
		// For example setBit(5, 1) gives 7; Java uses only the low five bits of the shift, so bit
		// 32 acts as bit 0.
		return value | (1 << bit);
	}

	public static boolean getBit(int value, int bit) {
		return (value & (1 << bit)) != 0;
	}

	/**
	 * The whole file in a buffer at position 0; a missing file gives an empty buffer.
	 */
	public static ByteBuffer readFile(File file) throws IOException {
		if (!file.exists()) {
			return ByteBuffer.wrap(new byte[0]);
		}
		return ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
	}
}
