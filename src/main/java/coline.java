/*
 * The MIDlet builds the settings form once from the saved settings. On Connect it copies every
 * field back into the shared IrcSettings, saves them, picks a socket or HTTP-gateway transport,
 * shows the server window and starts a ServerConnection on its own thread. Its static state (the
 * window stack, the channel and private-window maps keyed by upper-cased name, the online friends
 * and the ping times) is shared with the windows of that connection, and onDisconnect empties it
 * so the next Connect starts with none. Errors go through showError, which queues the alert behind
 * screen changes already asked for.
 */
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It shows the settings form (the main screen), starts a connection on Connect and
 * holds what the windows of that connection share.
 */
public final class coline extends MIDlet implements CommandListener {
    /**
     * Emptied by onDisconnect, so after a disconnect no window of the old connection stays listed
     * here.
     */
    protected static Stack windows = new Stack();
    /**
     * Keyed by the upper-cased nick, so "Bob" and "BOB" share one window.
     */
    protected static Hashtable privateWindows = new Hashtable();
    /**
     * onDisconnect gives this field a new Vector instead of emptying the old one.
     */
    protected static Vector onlineFriends = new Vector();
    protected static Hashtable pingTimes = new Hashtable();
    /**
     * Null until the first startApp; startApp treats a non-null form as a resume.
     */
    protected static Form mainScreen;
    protected static String errorTitle = "Error";
    private static Hashtable channels = new Hashtable();
    /**
     * Replaced on each Connect; onDisconnect does not clear it, so getServerWindow still returns
     * the last server window afterwards.
     */
    private static ServerWindow serverWindow;

    protected Display display;
    /**
     * Static so that the static onDisconnect can read connectionType.
     */
    protected static IrcSettings settings;
    protected Command connectCommand = new Command("Connect", Command.OK, 1);
    protected Command exitCommand = new Command("Exit", Command.EXIT, 2);
    protected TextField server, port, nick, realName, password, channel, onConnect, friends;
    protected TextField gatewayUrls, pollSeconds, messageLimit, encoding;
    /**
     * Static so that onDisconnect can set the first option from the settings.
     */
    protected static ChoiceGroup options;
    protected ChoiceGroup fontFace, fontStyle, fontSize;

    protected void startApp() {
        if (mainScreen != null) {
            // Resumed after pauseApp: the screen shown stays.
            return;
        }
        display = Display.getDisplay(this);
        settings = new IrcSettings(display);
        // Loaded before the fields are built, because each field starts from the loaded value.
        settings.loadSettings();

        server = new TextField("Server", settings.server, 100, TextField.ANY);
        port = new TextField("Port", String.valueOf(settings.port), 5, TextField.NUMERIC);
        nick = new TextField("Nick", settings.nick, 30, TextField.ANY);
        realName = new TextField("Real name", settings.userName, 50, TextField.ANY);
        password = new TextField("Server password", settings.password, 30, TextField.PASSWORD);
        channel = new TextField("Channels (a,b)", settings.channel, 200, TextField.ANY);
        onConnect = new TextField("Commands on connect (a;b)", settings.connectCommands, 500, TextField.ANY);
        friends = new TextField("Friends (a,b)", settings.friends, 200, TextField.ANY);
        gatewayUrls = new TextField("HTTP gateway URLs (a,b)", settings.gatewayUrl, 500, TextField.ANY);
        pollSeconds = new TextField("HTTP poll seconds", String.valueOf(settings.pingInterval), 4, TextField.NUMERIC);
        messageLimit = new TextField("Message limit", String.valueOf(settings.messageLimit), 5, TextField.NUMERIC);
        encoding = new TextField("Encoding", settings.encoding, 30, TextField.ANY);
        // The order of these entries is the index order that commandAction and onDisconnect read:
        // 0 is HTTP, 1 gateway login, 2 short poll, 3 the window list, 4 to 6 the three notices.
        options = new ChoiceGroup("Options", ChoiceGroup.MULTIPLE, new String[] {
            "Connect over HTTP gateway", "Gateway logs in", "Short HTTP poll",
            "Server window in window list", "Notice on channel message",
            "Notice on friend online/offline", "Notice on private message"}, null);
        // The flags follow the entries' order one for one.
        options.setSelectedFlags(new boolean[] {
            settings.connectionType == 1, settings.gatewayLogin, settings.shortPoll,
            settings.listAllWindows != 0, settings.channelNotice, settings.friendNotice, settings.privateNotice});
        fontFace = new ChoiceGroup("Font face", ChoiceGroup.EXCLUSIVE,
            new String[] {"Monospace", "Proportional", "System"}, null);
        // The stored index must be 0 to 2, since ChoiceGroup throws IndexOutOfBoundsException for
        // any other index.
        fontFace.setSelectedIndex(settings.fontFace, true);
        fontStyle = new ChoiceGroup("Font style", ChoiceGroup.EXCLUSIVE,
            new String[] {"Plain", "Bold", "Italic"}, null);
        fontStyle.setSelectedIndex(settings.fontStyle, true);
        fontSize = new ChoiceGroup("Font size", ChoiceGroup.EXCLUSIVE,
            new String[] {"Large", "Medium", "Small"}, null);
        fontSize.setSelectedIndex(settings.fontSize, true);

        // Items appear in the order they are appended, so the options sit between the friends and
        // the gateway URLs.
        mainScreen = new Form("Settings");
        mainScreen.append(server);
        mainScreen.append(port);
        mainScreen.append(nick);
        mainScreen.append(realName);
        mainScreen.append(password);
        mainScreen.append(channel);
        mainScreen.append(onConnect);
        mainScreen.append(friends);
        mainScreen.append(options);
        mainScreen.append(gatewayUrls);
        mainScreen.append(pollSeconds);
        mainScreen.append(messageLimit);
        mainScreen.append(encoding);
        mainScreen.append(fontFace);
        mainScreen.append(fontStyle);
        mainScreen.append(fontSize);
        mainScreen.addCommand(connectCommand);
        mainScreen.addCommand(exitCommand);
        mainScreen.setCommandListener(this);
        display.setCurrent(mainScreen);
    } /*--- end startApp() ---*/

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void commandAction(Command c, Displayable d) {
        if (c == exitCommand) {
            destroyApp(true);
            notifyDestroyed();
        } else if (c == connectCommand) {
            // The numbers are checked first, so a bad one stops before any text, option or font is
            // copied and before anything is saved or connected; a port already parsed stays set if
            // a later number fails.
            try {
                settings.port = number(port);
                settings.pingInterval = number(pollSeconds);
                settings.messageLimit = number(messageLimit);
            } catch (NumberFormatException e) {
                showError(e, display, mainScreen);
                return;
            }
            // Most text fields are trimmed, but the real name and the password are kept exactly as
            // typed.
            settings.server = server.getString().trim();
            settings.nick = nick.getString().trim();
            settings.userName = realName.getString();
            settings.password = password.getString();
            settings.channel = channel.getString().trim();
            settings.connectCommands = onConnect.getString().trim();
            settings.friends = friends.getString().trim();
            settings.gatewayUrl = gatewayUrls.getString().trim();
            settings.encoding = encoding.getString().trim();
            // connectionType 1 means the HTTP gateway and 0 a socket.
            settings.connectionType = options.isSelected(0) ? 1 : 0;
            settings.gatewayLogin = options.isSelected(1);
            settings.shortPoll = options.isSelected(2);
            settings.listAllWindows = options.isSelected(3) ? 1 : 0;
            settings.channelNotice = options.isSelected(4);
            settings.friendNotice = options.isSelected(5);
            settings.privateNotice = options.isSelected(6);
            settings.fontFace = fontFace.getSelectedIndex();
            settings.fontStyle = fontStyle.getSelectedIndex();
            settings.fontSize = fontSize.getSelectedIndex();
            // Saved before the connection is tried, so the settings survive even a refused
            // connection.
            settings.saveRecord(2);

            ChatConnection transport;
            if (settings.connectionType == 1) {
                transport = new HttpGateway(settings, display);
            } else {
                transport = new SocketConnection(settings, display);
            }
            // The server window is shown before the connection thread starts, so the status lines
            // of the connection have a screen to appear on.
            serverWindow = new ServerWindow(display, settings, transport);
            serverWindow.showChatCanvas();
            // On its own thread, so commandAction returns at once instead of waiting on the
            // network.
            new Thread(new ServerConnection(display, settings, transport)).start();
        }
    } /*--- end commandAction() ---*/

    /**
     * A number field must hold a whole number above zero.
     */
    private static int number(TextField field) {
        try {
            // An empty or non-numeric field makes parseInt throw, which is caught so that the one
            // message below is used.
            int n = Integer.parseInt(field.getString());
            if (n > 0) return n;
        } catch (NumberFormatException e) {
        }
        // Zero, negatives and text all end here; an empty Port field gives "Port: ''", and the
        // alert then shows "java.lang.NumberFormatException: Port: ''".
        throw new NumberFormatException(field.getLabel() + ": '" + field.getString() + "'");
    } /*--- end number() ---*/

    public static ServerWindow getServerWindow() {
        return serverWindow;
    }

    /**
     * The channels' screens, keyed by the upper-cased channel name.
     */
    public static Hashtable getChannelMap() {
        return channels;
    }

    public static ChannelScreen getChannel(String name, Display display, IrcSettings settings, ChatConnection transport) {
        // Looked up by the upper-cased name, so "#A" and "#a" share one screen, which keeps the
        // name as first given.
        ChannelScreen cs = (ChannelScreen)channels.get(name.toUpperCase());
        if (cs == null) {
            cs = new ChannelScreen(display, settings, transport, name);
            // Created on first use only; later calls with any casing return this same screen.
            channels.put(name.toUpperCase(), cs);
        }
        return cs;
    } /*--- end getChannel() ---*/

    public static PrivateWindow getPrivateWindow(String nick, Display display, IrcSettings settings, ChatConnection transport) {
        PrivateWindow pw = (PrivateWindow)privateWindows.get(nick.toUpperCase());
        if (pw == null) {
            // The window keeps the nick in the casing of its first use.
            pw = new PrivateWindow(display, settings, transport, nick);
            privateWindows.put(nick.toUpperCase(), pw);
        }
        return pw;
    } /*--- end getPrivateWindow() ---*/

    /**
     * Opens and shows the private window of a nick, which may carry the names list's @ or +.
     */
    public static PrivateWindow openQuery(String nick, Display display, IrcSettings settings, ChatConnection transport) {
        // cleanNick makes "@bob", "+bob" and "bob" open the same window.
        PrivateWindow pw = getPrivateWindow(StringUtil.cleanNick(nick), display, settings, transport);
        pw.showChatCanvas();
        return pw;
    } /*--- end openQuery() ---*/

    /**
     * Shows the exception in an alert titled <code>title</code>; the current screen comes back.
     */
    public static void showError(Exception e, Display display, String title) {
        // The screen current at this call is the one that comes back after the alert.
        showError(e, display, title, display.getCurrent());
    }

    /**
     * Shows the exception in an alert; <code>next</code> is shown after it.
     */
    public static void showError(Exception e, Display display, Displayable next) {
        showError(e, display, errorTitle, next);
    }

    /**
     * The alert is shown after the screen changes already asked for, so that a screen shown
     * just before the error (the server window on Connect) does not cover it.
     */
    private static void showError(Exception e, final Display display, String title, final Displayable next) {
        // toString puts the exception's class name before its message, and FOREVER keeps the alert
        // up until it is dismissed.
        final Alert alert = new Alert(title, e.toString(), null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        // callSerially runs after the pending events, so a setCurrent asked for just before (such
        // as the server window's) has already happened and does not replace the alert.
        display.callSerially(new Runnable() {
            public void run() {
                // MIDP rejects setCurrent(alert, next) when next is null or another Alert, so then
                // the alert is shown alone.
                if (next == null || next instanceof Alert) {
                    display.setCurrent(alert);
                } else {
                    display.setCurrent(alert, next);
                }
            }
        });
    } /*--- end showError() ---*/

    public static void onConnectionLost() {
        onDisconnect();
    }

    /**
     * The connection is over: its windows, channels and private windows go, so that the next
     * Connect starts clean.
     */
    public static void onDisconnect() {
        // The socket fallback may have turned HTTP on.
        options.setSelectedIndex(0, settings.connectionType == 1);
        // Clearing these maps is what makes getChannel and getPrivateWindow build fresh screens on
        // the next Connect.
        windows.removeAllElements();
        channels.clear();
        privateWindows.clear();
        // The ping times of the old connection go too, so none carries over to the next one.
        onlineFriends = new Vector();
        pingTimes.clear();
    } /*--- end onDisconnect() ---*/
}
