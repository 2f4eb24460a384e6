import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * String helpers that CLDC does not offer, and the short notice alert.
 */
public final class StringUtil {

    /**
     * Splits at each delimiter. Empty fields between delimiters stay, so "a\0\0b" gives three
     * fields; an empty piece at the end is dropped, so "a\0bc\0" gives {"a", "bc"}.
     */
    public static String[] split(String text, String delimiter) {
        Vector v = splitToVector(text, delimiter);
        String[] result = new String[v.size()];
        v.copyInto(result);
        return result;
    } /*--- end split() ---*/

    public static Vector splitToVector(String text, String delimiter) {
        Vector v = new Vector();
        int start = 0;
        int end;
        while ((end = text.indexOf(delimiter, start)) != -1) {
            v.addElement(text.substring(start, end));
            start = end + delimiter.length();
        }
        if (start < text.length()) {
            v.addElement(text.substring(start));
        }
        return v;
    } /*--- end splitToVector() ---*/

    /**
     * The words from index <code>from</code> on, joined by single spaces.
     */
    public static String join(String[] words, int from) {
        String result = "";
        for (int i = from; i < words.length; i++) {
            result = (i > from) ? result + " " + words[i] : words[i];
        }
        return result;
    } /*--- end join() ---*/

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isChannel(String name) {
        return name.startsWith("#") || name.startsWith("&");
    }

    /**
     * Drops the @ and + prefixes that the names list puts before a nick.
     */
    public static String cleanNick(String nick) {
        while (nick.startsWith("@") || nick.startsWith("+")) {
            nick = nick.substring(1);
        }
        return nick;
    } /*--- end cleanNick() ---*/

    public static String stripHash(String name) {
        return name.startsWith("#") ? name.substring(1) : name;
    }

    /**
     * Percent-encodes every byte except letters, digits and "-_.*", as a URL query needs.
     */
    public static String urlEncode(String s) {
        if (s == null) return "";
        byte[] bytes = s.getBytes();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                || b == '-' || b == '_' || b == '.' || b == '*') {
                sb.append((char)b);
            } else {
                sb.append('%');
                sb.append("0123456789ABCDEF".charAt(b >> 4));
                sb.append("0123456789ABCDEF".charAt(b & 15));
            }
        }
        return sb.toString();
    } /*--- end urlEncode() ---*/

    public static String charToString(char c) {
        return String.valueOf(c);
    }

    public static Object popFirst(Vector v) {
        Object first = v.elementAt(0);
        v.removeElementAt(0);
        return first;
    }

    /**
     * A short alert; afterwards the screen that was shown comes back.
     */
    public static void showNotice(String title, String text, IrcSettings settings, Display display) {
        Alert notice = new Alert(title, text, null, AlertType.INFO);
        notice.setTimeout(2000);
        Displayable current = display.getCurrent();
        if (current == null || current instanceof Alert) {
            display.setCurrent(notice);
        } else {
            display.setCurrent(notice, current);
        }
    } /*--- end showNotice() ---*/
}
