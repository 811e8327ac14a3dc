// Stand-in for the host's crypto framework entry point: hands decrypt to the instance it is given.
package com.zoho.framework.utils.crypto;

public class CryptoUtil {
	private static EnDecryptAES256Impl instance;

	public static void setEnDecryptInstance(EnDecryptAES256Impl impl) {
		instance = impl;
	}

	public static String decrypt(String cipherText) {
		return cipherText == null ? null : instance.decrypt(cipherText);
	}
}
