import java.io.UnsupportedEncodingException;

/**
 * Encodes and decodes text in the encoding that the settings name; an empty or unknown name
 * falls back to the platform's own.
 */
public final class CharsetUtil {

    public static byte[] encode(String text, String encoding) {
        try {
            return text.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            return text.getBytes();
        }
    } /*--- end encode() ---*/

    public static String decode(byte[] data, int offset, int length, String encoding) {
        try {
            return new String(data, offset, length, encoding);
        } catch (UnsupportedEncodingException e) {
            return new String(data, offset, length);
        }
    } /*--- end decode() ---*/
}
