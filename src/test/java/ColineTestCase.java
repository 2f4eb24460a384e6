import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts coline once in MicroEmulator's headless mode (each test class runs in its own JVM) and
 * drives it as a user does: the settings form, its commands and the windows' commands.
 */
public abstract class ColineTestCase {
    static coline app;
    IrcServerPeer server;

    static synchronized coline app() {
        if (app == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "coline"});
            waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof coline && coline.mainScreen != null);
            app = (coline)MIDletBridge.getCurrentMIDlet();
        }
        return app;
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Fills the form for the test's own IRC server on 127.0.0.1, then presses Connect. */
    ServerWindow connect(String nick, String channels) throws Exception {
        coline a = app();
        server = new IrcServerPeer();
        a.server.setString("127.0.0.1");
        a.port.setString(String.valueOf(server.port()));
        a.nick.setString(nick);
        a.channel.setString(channels);
        a.commandAction(a.connectCommand, coline.mainScreen);
        waitFor("the connection", () -> server.socket != null && coline.getServerWindow().gateway.isConnected());
        return coline.getServerWindow();
    }

    /** Connects, logs in and has the server welcome the client. */
    ServerWindow welcome(String nick, String channels) throws Exception {
        ServerWindow w = connect(nick, channels);
        server.expect("USER ");
        server.send(":irc.test 001 " + nick + " :Welcome");
        return w;
    }

    /** The form as a new user leaves it, but for the server on this machine. */
    @Before
    public void resetForm() {
        coline a = app();
        a.display.setCurrent(coline.mainScreen);
        waitFor("the form", () -> current() == coline.mainScreen);
        a.server.setString("127.0.0.1");
        a.port.setString("6667");
        for (TextField f : new TextField[] {a.nick, a.password, a.channel, a.onConnect, a.friends}) f.setString("");
        a.pollSeconds.setString("1");
        a.messageLimit.setString("200");
        a.options.setSelectedFlags(new boolean[a.options.size()]);
        a.options.setSelectedIndex(3, true);
    }

    @After
    public void disconnect() throws Exception {
        if (coline.getServerWindow() != null) coline.getServerWindow().gateway.setConnected(false);
        if (server != null && server.socket != null) waitFor("the client to hang up", () -> server.ended);
        coline.onDisconnect();
        if (server != null) server.close();
    }

    static String text(ChatWindow w) {
        StringBuffer sb = new StringBuffer();
        for (Enumeration e = w.chatCanvas.lines.elements(); e.hasMoreElements(); ) {
            ChatMessage m = (ChatMessage)e.nextElement();
            sb.append(m.lineStart && sb.length() > 0 ? "\n" : "").append(m.getText());
        }
        return sb.toString();
    }

    static void waitForText(ChatWindow w, String part) {
        waitFor("'" + part + "' in " + w.getChannelName(), () -> text(w).contains(part));
    }

    /** Writes a line in the window's write box and sends it. */
    static void write(ChatWindow w, String line) throws Exception {
        w.commandAction(w.publicSendCommand, w.getChatCanvas());
        box(w).setString(line);
        w.commandAction(w.sendTextCommand, current());
    }

    /** Waits until the window's input box is shown (not one left from before), and returns it. */
    static TextBox box(ChatWindow w) {
        waitFor("the input box", () -> w.inputBox != null && current() == w.inputBox);
        return w.inputBox;
    }

    /** Chooses an entry of the list shown, as the select key does. */
    static void select(ChatWindow w, String entry) {
        waitFor("a list with " + entry, () -> current() instanceof List && index((List)current(), entry) >= 0);
        List list = (List)current();
        list.setSelectedIndex(index(list, entry), true);
        w.commandAction(List.SELECT_COMMAND, list);
        waitFor("the list to go", () -> current() != list);
    }

    static int index(List list, String entry) {
        for (int i = 0; i < list.size(); i++) if (list.getString(i).equals(entry)) return i;
        return -1;
    }

    static ChannelScreen channel(String name) {
        waitFor("the channel " + name, () -> coline.getChannelMap().get(name.toUpperCase()) != null);
        return (ChannelScreen)coline.getChannelMap().get(name.toUpperCase());
    }

    static Displayable current() {
        return app().display.getCurrent();
    }

    /** Waits until a screen of that class is shown, and returns it. */
    static <T> T shown(Class<T> type) {
        waitFor("a " + type.getSimpleName() + " shown", () -> type.isInstance(current()));
        return type.cast(current());
    }

    static String alertText() {
        return shown(Alert.class).getString();
    }

    /** Waits for an alert with that title, and returns its text. */
    static String alert(String title) {
        waitFor("an alert " + title, () -> current() instanceof Alert && title.equals(((Alert)current()).getTitle()));
        return ((Alert)current()).getString();
    }
}
