/*
 * Provides string helpers: cutting text around the first or last occurrence of a pattern, building
 * random hex strings, capitalizing the first character and turning bytes into lowercase hex.
 */
package nl.torvilio.utils;

import java.util.Random;

public class StrUtils
{
  public static String after(String pattern, String s)
  {
    int pos = s.indexOf(pattern);
    if(pos == -1)
    {
      // A missing pattern gives "" here, whereas before() returns the whole string.
      return "";
    }
    // after("=", "a=b=c") gives "b=c"; afterRev gives "c".
    return s.substring(pos + pattern.length());
  }
  public static String afterRev(String pattern, String s)
  {
    int pos = s.lastIndexOf(pattern);
    if(pos == -1)
    {
      return "";
    }
    return s.substring(pos + pattern.length());
  }
  public static String before(String pattern, String s)
  {
    int pos = s.indexOf(pattern);
    if(pos == -1)
    {
      return s;
    }
    // before("=", "a=b=c") gives "a"; beforeRev gives "a=b".
    return s.substring(0, pos);
  }

  public static String beforeRev(String pattern, String s)
  {
    int pos = s.lastIndexOf(pattern);
    if(pos == -1)
    {
      return s;
    }
    return s.substring(0, pos);
  }

  public static String randomHex(int aantal)
  {
    Random gen = new Random();
    StringBuilder result = new StringBuilder();

    for(int i = 0; i < aantal; i++)
    {
      // Each digit is one lowercase hex character; zero or a negative count gives "".
      result.append(Integer.toHexString(gen.nextInt(16)));
    }

    return result.toString();
  }

  public static String capitalize( String s )
  {
    if (s == null || s.length() == 0)
      return "";
    char c = s.charAt(0);
    // Only the first character changes; null or empty input becomes "".
    if ( ! Character.isUpperCase(c) )
      return Character.toUpperCase(c) + s.substring(1);
    else
      return s;
  }

  public static String bytesToHexString(byte[] hash) {
    StringBuffer hexString = new StringBuffer();

    for(int i = 0; i < hash.length; i++) {
      // Masking keeps negative bytes from sign-extending: -1 gives "ff", and 10 gives "a", which
      // is padded to "0a".
      String ss = Integer.toHexString(0xFF & hash[i]);
      if(ss.length() == 1) {
        hexString.append('0');
      }
      hexString.append(ss);
    }

    return hexString.toString();
  }


}
