package de.mirorix.utils;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts the tiles of map layers whose tiles may only be stored encrypted
 * (AES/CBC; the random IV is stored in front of the data).
 */
public class CryptoUtils {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	private static CryptoUtils unique = null;

	private final SecretKeySpec mKey;
	private final SecureRandom mRandom = new SecureRandom();

	private CryptoUtils() throws GeneralSecurityException {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest("de.mirorix.offline_tiles".getBytes());
		mKey = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
		// fails here, not on the first tile, if the platform has no such cipher
		Cipher.getInstance(TRANSFORMATION);
	}

	public static synchronized CryptoUtils getInstance() throws GeneralSecurityException {
		if (unique == null) {
			unique = new CryptoUtils();
		}
		return unique;
	}

	/**
	 * @return the IV followed by the encrypted data, null on failure
	 */
	public byte[] encryptData(byte[] data) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			mRandom.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, mKey, new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(data);
			byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
			System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
			return result;
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * @return the decrypted data, null on failure (e.g. data that was not encrypted by encryptData)
	 */
	public byte[] decryptData(byte[] data) {
		if (data == null || data.length <= IV_LENGTH) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, mKey, new IvParameterSpec(data, 0, IV_LENGTH));
			return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
			return null;
		}
	}
}
