// Stand-in for the licence library's com.normenix.license.SignatureUtil: signs a text with a key
// (HMAC-SHA256 over its UTF-8 bytes) and returns the signature hex-encoded.
package com.normenix.license;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SignatureUtil {

	private static final String ALGORITHM = "HmacSHA256";

	public static String sign(String text, byte[] key) throws GeneralSecurityException {
		Mac mac = Mac.getInstance(ALGORITHM);
		mac.init(new SecretKeySpec(key, ALGORITHM));
		return HexFormat.of().formatHex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}
}
