/*
 * Hashes a password with SHA-256 into 32 raw bytes, returning null if that algorithm is
 * unavailable.
 */
package nl.torvilio.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PasswordUtils {

  public static byte[] getHash(String password) {

    MessageDigest digest = null;

    try {
      digest = MessageDigest.getInstance("SHA-256");
      digest.reset();
      // getBytes uses the platform default charset.
      return digest.digest(password.getBytes());
    } catch(NoSuchAlgorithmException e) {
      return null;
    }
  }
}
