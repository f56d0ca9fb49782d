/*
 * STAND-IN. The code hides its strings, and this class decodes none of them: it only turns hex
 * text into bytes and bytes back into upper-case hex text. Every hidden string therefore reaches
 * the checks as its own hex text, the same by either route (decode, or decodeBytes of fromHex).
 */
package app.device;

public final class StringDecoder {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private StringDecoder() {
    }

    public static byte[] fromHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static String decodeBytes(byte[] bytes) {
        StringBuilder text = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            text.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
        }
        return text.toString();
    }

    public static String decode(String hex) {
        return decodeBytes(fromHex(hex));
    }
}
