package valneria.helper;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a short text (the stored cloud token, user id and password) with a key string, the
 * device id.
 * AES-128/CBC with a key from SHA-256 of the key string and a random IV kept in front of the
 * cipher text; the result is Base64 text.
 */
public class CryptoUtil {

	private static SecretKeySpec keyFor(String key) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		byte[] aes = new byte[16];
		System.arraycopy(digest, 0, aes, 0, 16);
		return new SecretKeySpec(aes, "AES");
	}

	/** The encrypted text; "" when text is null. */
	public static String encrypt(String text, String key) {
		if (text == null) {
			return "";
		}
		try {
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, keyFor(key), new IvParameterSpec(iv));
			byte[] body = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
			byte[] all = new byte[iv.length + body.length];
			System.arraycopy(iv, 0, all, 0, iv.length);
			System.arraycopy(body, 0, all, iv.length, body.length);
			return Base64.encodeToString(all, Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The plain text; "" when the data cannot be decrypted with this key. */
	public static String decrypt(String data, String key) {
		try {
			byte[] all = Base64.decode(data, Base64.NO_WRAP);
			if (all.length <= 16) {
				return "";
			}
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, keyFor(key), new IvParameterSpec(all, 0, 16));
			return new String(cipher.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		}
	}
}
