package rmkj.lib.drm.rsa;

import android.util.Base64;

import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * RSA keys from their Base64 text: a private key in PKCS#8, a public key in X.509 form.
 */
public class RMRSAKey {

	/**
	 * Throws when the bytes are not a PKCS#8 RSA private key, for example when an X.509 public key
	 * is passed.
	 */
	public static Key getPrivateKey(String keyString) throws Exception {
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(decode(keyString)));
	}

	public static Key getPublicKey(String keyString) throws Exception {
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decode(keyString)));
	}

	private static byte[] decode(String keyString) {
		if (keyString == null) {
			throw new IllegalArgumentException("no key");
		}
		// DEFAULT accepts line breaks, so key text that is wrapped across lines still decodes.
		// Text that isn't Base64 throws IllegalArgumentException.
		return Base64.decode(keyString, Base64.DEFAULT);
	}
}
