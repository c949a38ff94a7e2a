package server.util;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class Misc {

	private static final Random RANDOM = new Random();
	private static final SecureRandom SECURE_RANDOM = new SecureRandom();
	private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	/**
	 * A number from 0 to range - 1, so it can index an array of that length.
	 */
	public static int random(int range) {
		return range <= 0 ? 0 : RANDOM.nextInt(range);
	}

	public static float randomRange(float min, float max) {
		return min + RANDOM.nextFloat() * (max - min);
	}

	public static String MD5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String dateAndTime() {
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
