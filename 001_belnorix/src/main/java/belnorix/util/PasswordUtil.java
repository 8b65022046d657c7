/*
 * Generates a ten-character password of four chars1/chars2 letter pairs followed by two digits,
 * lowercased except for the first letter, e.g. Abekiruv37; main prints 100 samples.
 */
package belnorix.util;

import java.security.SecureRandom;
import java.util.Random;

public class PasswordUtil {
  static String chars1 = "AEIOUY";
  static String chars2 = "BCDFGHJKLMNPQRSTVWXZ";

  public static String generatePassword() {
    char[] pass = new char[10];
    Random rand = new SecureRandom();

    // Slots 0, 2, 4 and 6 draw from chars1 and slots 1, 3, 5 and 7 from chars2; nextInt's bound is
    // exclusive, so each index is valid. That gives 6^4 × 20^4 × 10^2 = 20,736,000,000 outcomes.
    pass[0] = chars1.charAt(rand.nextInt(0, chars1.length()));
    pass[1] = chars2.charAt(rand.nextInt(0, chars2.length()));
    pass[2] = chars1.charAt(rand.nextInt(0, chars1.length()));
    pass[3] = chars2.charAt(rand.nextInt(0, chars2.length()));
    pass[4] = chars1.charAt(rand.nextInt(0, chars1.length()));
    pass[5] = chars2.charAt(rand.nextInt(0, chars2.length()));
    pass[6] = chars1.charAt(rand.nextInt(0, chars1.length()));
    pass[7] = chars2.charAt(rand.nextInt(0, chars2.length()));
    pass[8] = Integer.toString(rand.nextInt(0, 10)).charAt(0);
    pass[9] = Integer.toString(rand.nextInt(0, 10)).charAt(0);
    String s = new String(pass);
    s = s.toLowerCase();
    s = s.substring(0, 1).toUpperCase() + s.substring(1);
    return s;
  }

  public static void main(String[] args) {
    for (int x = 0; x < 100; x++) {
      String s = generatePassword();
      System.out.println("s: " + s);
    }
  }
}
