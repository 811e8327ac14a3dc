// Stand-in for the host's AES-256 implementation: Base64 text, AES/ECB/PKCS5Padding, one fixed key.
package com.zoho.framework.utils.crypto;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EnDecryptAES256Impl {
	static final String KEY_HEX = "d66dafe474fa5292afe32e611b0529fc0a5308fcc4031c92b610b88c04f88447";

	public String decrypt(String cipherText) {
		try {
			byte[] key = new byte[32];
			for (int i = 0; i < 32; i++) {
				key[i] = (byte) Integer.parseInt(KEY_HEX.substring(2 * i, 2 * i + 2), 16);
			}
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
			return new String(cipher.doFinal(Base64.getDecoder().decode(cipherText)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot decrypt password", e);
		}
	}
}
