/*
 * RSA helpers that use the provider's default "RSA" transformation. The String overloads turn key
 * text into a Key through RMRSAKey and then delegate to the Key overloads. Data is encrypted with
 * a private key and recovered with the matching public key, so both directions run the cipher in
 * encrypt mode.
 */
package rmkj.lib.drm.rsa;

import java.security.Key;

import javax.crypto.Cipher;

public class RMRSAHelper {
	  /**
	   * Key parsing and cipher failures are all thrown to the caller.
	   */
	  public static byte[] encrypt(byte[] bytesToEncrypt, String privateKeyString) throws Exception {
		  Key encryptKey = RMRSAKey.getPrivateKey(privateKeyString);
		  return RMRSAHelper.encrypt(bytesToEncrypt, encryptKey);
	  }
	  
	  public static byte[] encrypt(byte[] bytesToEncrypt, Key privateKey) throws Exception  {  
	        Cipher cipher = Cipher.getInstance("RSA");  
	        cipher.init(Cipher.ENCRYPT_MODE, privateKey);
	          
	        // doFinal treats the whole input as one block, so input longer than the key allows
	        // throws; RMZIPDRM passes 64 bytes.
	        byte []enBytes = cipher.doFinal(bytesToEncrypt);  
	        return enBytes;
	  }  
	  
	  public static byte[] decrypt(byte[] bytesToDecrypt, Key publicKey) throws Exception    {  
	        Cipher cipher = Cipher.getInstance("RSA");  
	        // raw RSA: applying the public key recovers data produced with the private key
	        cipher.init(Cipher.ENCRYPT_MODE, publicKey);  
	          
	        byte []enBytes = cipher.doFinal(bytesToDecrypt);
	        return enBytes;  
	    }  
	  
	  public static byte[] decrypt(byte[] bytesToDecrypt, String publicKeyString) throws Exception   {  
		    Key decryptKey = RMRSAKey.getPublicKey(publicKeyString);
		    return decrypt(bytesToDecrypt, decryptKey);
	  }  
}
