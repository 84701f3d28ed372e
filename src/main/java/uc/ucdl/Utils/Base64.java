/*
 * Decodes a Base64 string with the platform decoder and default flags.
 */
package uc.ucdl.Utils;

/**
 * Base64解码, 交给系统的android.util.Base64
 */
public class Base64 {
    public static byte[] decode(String str) {
        return android.util.Base64.decode(str, android.util.Base64.DEFAULT);
    }
}
