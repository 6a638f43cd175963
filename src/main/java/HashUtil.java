/*
 * Hashes a string with MD5 and returns lower-case hex, two digits per byte, or an empty string if
 * the digest throws.
 */
import java.security.MessageDigest;

public final class HashUtil {

    /**
     * Lower-case hex MD5 digest of the string's bytes.
     */
    public static String digest(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes());
            StringBuffer hex = new StringBuffer();
            for (int i = 0; i < hash.length; i++) {
                // OR-ing with 0x100 always gives three hex digits, so substring(1) keeps a leading
                // zero: byte 0x0a gives 10a, then 0a.
                hex.append(Integer.toHexString((hash[i] & 0xff) | 0x100).substring(1));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
