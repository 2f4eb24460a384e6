import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

/**
 * Ett objekt av denna klass innehåller alla inställningar till programmet.
 */
public final class IrcSettings {
    protected Vector favorites = new Vector();
    protected String server = "irc.efnet.pl";
    protected String gatewayUrl = "http://irc-gateway.example/wap/httpgateway";
    protected String nick = "";
    protected String channel = "#lounge";
    protected int port = 6667;
    protected int listAllWindows = 1;
    // 1 connects over the HTTP gateway, 0 over a socket.
    protected int connectionType = 0;
    protected int pingInterval = 30;
    protected int fontFace = 0;
    protected int fontStyle = 0;
    protected int fontSize = 2;
    protected boolean shortPoll = true;
    protected String connectCommands = "";
    protected String password = "";
    protected String encoding = "";
    protected int messageLimit = 200;
    protected String sessionId = "";
    protected String userName = "User";
    protected String friends = "";
    protected boolean gatewayLogin = false;
    protected boolean privateNotice = false;
    protected boolean channelNotice = false;
    protected boolean friendNotice = false;
    protected String colorScheme = "S";
    private Display display;
    public IrcSettings(Display d) {
        display = d;
    }

    /**
     * Returnerar <code>false</code> om sparade inställningar lästes in,
     * <code>true</code> om en ny "record-store" med standardvärden skapades.
     */
    public final boolean loadSettings() {
	boolean bo = true;
        // Ladda inställningarna från "record-store" in i denna klass.
        try {
            RecordStore datab;
            // The store must hold exactly three records: 1 is the version string "1.03", 2 the
            // packed settings and 3 the packed favorites list. Any other count or version throws the
            // store away and rebuilds it with the defaults below.
            if ((datab = RecordStore.openRecordStore("config", true)).getNumRecords() != 3 || !new String(datab.getRecord(1)).equals("1.03")) {
                // The store has to be closed before it can be deleted.
                datab.closeRecordStore();
                RecordStore.deleteRecordStore("config");
                // A freshly created store numbers new records from 1, so the three addRecord calls
                // below get IDs 1, 2 and 3.
                datab = RecordStore.openRecordStore("config", true);
                byte[] buffer = "1.03".getBytes();
                datab.addRecord(buffer, 0, buffer.length);
                String[] values = new String[24];
                // Defaults to the platform encoding, falling back to ISO-8859-1 when the property
                // is missing or empty.
                encoding = System.getProperty("microedition.encoding");
                if (encoding == null || encoding.equals("")) {
                    encoding = "ISO-8859-1";
                }
                sessionId = "";
                Random random = new Random();
                for (int i = 0; i < 2; i++) {
                    int val;
                    // nextInt() % 25 lies in -24..24, so abs gives 0..24 and the character is 'A'
                    // (65) to 'Y' (89). Two rounds give an ID such as "QK".
                    val = Math.abs(random.nextInt() % 25) + 65;
                    sessionId = sessionId + String.valueOf((char)val);
                }
                // These indices must stay in step with the reads in the else branch and with
                // saveRecord; the record has no field names, only positions.
                values[0] = server;
                values[1] = gatewayUrl;
                values[2] = nick;
                values[3] = channel;
                values[4] = new Integer(listAllWindows).toString();
                values[5] = new Integer(connectionType).toString();
                values[6] = new Integer(pingInterval).toString();
                values[7] = new Integer(fontFace).toString();
                values[8] = new Integer(fontStyle).toString();
                values[9] = new Integer(fontSize).toString();
                values[10] = flagToString(shortPoll);
                values[11] = connectCommands;
                values[12] = password;
                values[13] = new Integer(port).toString();
                values[14] = encoding;
                values[15] = new Integer(messageLimit).toString();
                values[16] = sessionId;
                values[17] = userName;
                values[18] = friends;
                values[19] = flagToString(gatewayLogin);
                values[20] = colorScheme;
                values[21] = flagToString(channelNotice);
                values[22] = flagToString(friendNotice);
                values[23] = flagToString(privateNotice);
                byte[] data = packRecords(values);
                // Record 3 starts as an empty favorites list.
                buffer = new ByteArrayOutputStream().toByteArray();
                // Settings must be added before the favorites list so they land in record 2 and the
                // list in record 3.
                datab.addRecord(data, 0, data.length);
                datab.addRecord(buffer, 0, buffer.length);
            } else {
		// Cleared before parsing, so a corrupt record still returns false even though the error
		// handler runs.
		bo = false;
		String temp = new String(datab.getRecord(2));
		String temp2 = "";
		// MIDP returns null for a record with no data, which is how an empty favorites list comes
		// back.
		if (datab.getRecord(3) != null) {
		    temp2 = new String(datab.getRecord(3));
		}
		// Fields are separated by the '\0' that packRecords writes after each value.
		String[] key_word = StringUtil.split(temp, String.valueOf('\0'));
                server = stringAt(key_word, 0);
		gatewayUrl = stringAt(key_word, 1);
		nick = stringAt(key_word, 2);
		channel = stringAt(key_word, 3);
		// A non-numeric field throws and jumps to the catch. Fields read before it keep their
		// loaded values and later ones keep their defaults.
		listAllWindows = intAt(key_word, 4);
		connectionType = intAt(key_word, 5);
		pingInterval = intAt(key_word, 6);
		fontFace = intAt(key_word, 7);
		fontStyle = intAt(key_word, 8);
		fontSize = intAt(key_word, 9);
		shortPoll = boolAt(key_word, 10);
		connectCommands = stringAt(key_word, 11);
		password = stringAt(key_word, 12);
		port = intAt(key_word, 13);
		encoding = stringAt(key_word, 14);
		messageLimit = intAt(key_word, 15);
		sessionId = stringAt(key_word, 16);
		userName = stringAt(key_word, 17);
		friends = stringAt(key_word, 18);
		gatewayLogin = boolAt(key_word, 19);
		colorScheme = stringAt(key_word, 20);
		channelNotice = boolAt(key_word, 21);
		friendNotice = boolAt(key_word, 22);
		privateNotice = boolAt(key_word, 23);
		favorites = StringUtil.splitToVector(temp2, String.valueOf('\0'));
	    }
            datab.closeRecordStore();
        } catch (Exception e) {
	    e.printStackTrace();
	    System.err.println("ERROR DATABASE");
            // Errors are only shown; the method still returns bo as it stood when the exception
            // was thrown.
            coline.showError( e , display , coline.errorTitle );
        }
	return bo;
    }

    /**
     * Writes each string followed by '\0', e.g. {"a","bc"} becomes a\0bc\0. A value that itself
     * contains '\0' would shift every later field on reload.
     */
    private static byte[] packRecords(String[] lt) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
	// Packa ner alla Strings genom att sätta ett tecken med värdet 0
	// efter varje sträng.
        for (int i = 0; i < lt.length; i++) {
	    bo.write((lt[i] + String.valueOf('\0')).getBytes());
        }
        return bo.toByteArray();
    } /*--- end packRecords() ---*/
    
    /**
     * Trims surrounding whitespace; a null entry reads as "".
     */
    private static String stringAt(String[] ar, int i) throws Exception {
	String temp;
	if ((temp = ar[i]) != null) {
	    return temp.trim();
	} else return "";
    } /*--- end stringAt() ---*/

    /**
     * Only the exact string "1" counts as true.
     */
    private static boolean boolAt(String[] ar, int i) throws Exception {
	String temp;
	if ((temp = ar[i]) != null && temp.equals("1")) {
	    return true;
	} else return false;
    } /*--- end boolAt() ---*/
    
    /**
     * Parsed without trimming; a null entry reads as 0.
     */
    private static int intAt(String[] ar, int i) throws Exception {
	String temp;
	if ((temp = ar[i]) != null) {
	    return Integer.parseInt(temp);
	} else return 0;
    } /*--- end intAt() ---*/
    
    private static String flagToString(boolean tr) {
	if (tr) {
	    return "1";
	} else {
	    return "0";
	}
    } /* end flagToString */

    /**
     * Returnerar den/de kanaler som ska joinas, i en array,
     * om flera är specifierade. Returnerar <code>null</code> om inga har skrivits in
     */
    public final String[] getChannels() {
	// Channels are comma separated, e.g. "#a,#b" joins two.
	if (StringUtil.isEmpty(channel)) return null;
	return StringUtil.split(channel, ",");
    } /*--- end getChannels() ---*/

    public final String[] getFriends() {
	if (StringUtil.isEmpty(friends)) return null;
	return StringUtil.split(friends, ",");
    }

    /**
     * Values outside the cases keep the fallbacks. The default fontSize 2 therefore means
     * SIZE_SMALL, and fontStyle 2 means italic.
     */
    public final Font getFont() {
	int face, size, style;
	face = Font.FACE_SYSTEM;
	style = Font.STYLE_ITALIC;
	size = Font.SIZE_SMALL;
	switch (fontFace) {
	case 0:
	    face = Font.FACE_MONOSPACE;
	    break;
	case 1:
	    face = Font.FACE_PROPORTIONAL;
	    break;
	}
	switch (fontStyle) {
	case 0:
	    style = Font.STYLE_PLAIN;
	    break;
	case 1:
	    style = Font.STYLE_BOLD;
	    break;
	}
	switch (fontSize) {
	case 0:
	    size = Font.SIZE_LARGE;
	    break;
	case 1:
	    size = Font.SIZE_MEDIUM;
	    break;
	}
	return Font.getFont(face, style, size);
    } /*--- end getFont() ---*/

    /**
     * Spara en viss del av inställningarna: post 2 är alla inställningar,
     * post 3 är listan i <code>favorites</code>.
     */
    public final void saveRecord(int part) {
        try {
	    String[] lt = null;
            // Only parts 2 and 3 are handled; any other value reaches packRecords with null and
            // ends in the error handler.
            if (part == 2) {
		// Spara alla inställningar, inte listan.
		lt = new String[24];
		lt[0] = server;
		lt[1] = gatewayUrl;
		lt[2] = nick;
		lt[3] = channel;
		lt[4] = new Integer(listAllWindows).toString();
		lt[5] = new Integer(connectionType).toString();
		lt[6] = new Integer(pingInterval).toString();
		lt[7] = new Integer(fontFace).toString();
		lt[8] = new Integer(fontStyle).toString();
		lt[9] = new Integer(fontSize).toString();
		lt[10] = flagToString(shortPoll);
		lt[11] = connectCommands;
		lt[12] = password;
		lt[13] = new Integer(port).toString();
		lt[14] = encoding;
		lt[15] = new Integer(messageLimit).toString();
		lt[16] = sessionId;
		lt[17] = userName;
		lt[18] = friends;
		lt[19] = flagToString(gatewayLogin);
		lt[20] = colorScheme;
		lt[21] = flagToString(channelNotice);
		lt[22] = flagToString(friendNotice);
		lt[23] = flagToString(privateNotice);
            } else if (part == 3) {
		// Spara endast listan.
		lt = new String[favorites.size()];
		for (int i = 0; i < lt.length; i++) {
		    lt[i] = (String)favorites.elementAt(i);
		}
	    }
            RecordStore rs;
            rs = RecordStore.openRecordStore("config", true);
            byte[] data = packRecords(lt);
            rs.setRecord(part, data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            coline.showError( e , display , coline.errorTitle );
        }
        
    } /*--- end saveRecord() ---*/

}
