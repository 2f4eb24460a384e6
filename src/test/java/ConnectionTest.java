/*
 * Drives the socket path end to end against the test's IrcServerPeer: settings saved on Connect
 * and read back, a bad number that stops Connect, the login and on-connect lines in order, channel
 * lines in and out, write-box commands, a disconnect followed by a fresh Connect, a dropped socket
 * and a refused port. Each test starts from the form that resetForm leaves and ends in disconnect.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Start, settings, connecting over a socket, disconnecting, writing. */
public class ConnectionTest extends ColineTestCase {

    @Test
    public void settingsAreSavedOnConnectAndLoadedAtTheNextStart() throws Exception {
        coline a = app();
        a.friends.setString("alice,bob");
        a.messageLimit.setString("50");
        a.options.setSelectedIndex(4, true);
        connect("tester", "#a,#b");
        // A second IrcSettings reads what Connect saved, not the app's own settings object.
        IrcSettings next = new IrcSettings(a.display);
        assertFalse(next.loadSettings());
        assertEquals("127.0.0.1", next.server);
        assertEquals(server.port(), next.port);
        assertEquals("tester", next.nick);
        assertEquals("#a,#b", next.channel);
        assertEquals("alice,bob", next.friends);
        assertEquals(50, next.messageLimit);
        assertTrue(next.channelNotice);
        // resetForm clears the first option, so the saved connection type is the socket.
        assertEquals(0, next.connectionType);
    }

    @Test
    public void aBadNumberIsShownAndNothingConnects() throws Exception {
        coline a = app();
        // An empty port fails number(), so Connect shows an alert and stops.
        a.port.setString("");
        a.commandAction(a.connectCommand, coline.mainScreen);
        assertTrue(alertText().indexOf("Port") != -1);
        // Nothing was opened, so the window stack stays empty.
        assertTrue(coline.windows.isEmpty());
    }

    @Test
    public void connectLogsInJoinsOnWelcomeAndSendsCommands() throws Exception {
        coline a = app();
        a.password.setString("secret");
        a.onConnect.setString("MODE tester +i;PRIVMSG nickserv :hi");
        a.friends.setString("alice,bob");
        ServerWindow w = connect("tester", "#a,b");
        // PASS comes before NICK and USER because a server password is set.
        assertEquals("PASS secret", server.expect("PASS"));
        assertEquals("NICK tester", server.expect("NICK"));
        assertEquals("USER tester Wireless Wireless :User", server.expect("USER"));
        waitForText(w, "*** Connecting to 127.0.0.1 via port " + server.port());
        server.send(":irc.test 001 tester :Welcome");
        // Joins go out only after the 001 welcome, and the bare "b" from "#a,b" is sent as "#b".
        server.expect("JOIN #a");
        server.expect("JOIN #b");
        server.expect("MODE tester +i");
        server.expect("PRIVMSG nickserv :hi");
        // Friends are checked with ISON after the on-connect commands.
        server.expect("ISON alice");
        waitForText(w, "*** Connected to server...");
    }

    @Test
    public void channelLinesComeInAndTypedLinesGoOut() throws Exception {
        welcome("tester", "#a");
        server.send(":bob!b@127.0.0.1 PRIVMSG #a :hello there");
        ChannelScreen cs = channel("#a");
        waitForText(cs, "bob> hello there");
        write(cs, "hi bob");
        assertEquals("PRIVMSG #a :hi bob", server.expect("PRIVMSG #a"));
        waitFor("the channel's screen", () -> current() == cs.getChatCanvas());
    }

    @Test
    public void writeBoxCommands() throws Exception {
        ServerWindow w = welcome("tester", "");
        write(w, "/msg bob hi there");
        // The /msg line is expected with a trailing space after the text.
        assertEquals("PRIVMSG bob :hi there ", server.expect("PRIVMSG bob"));
        write(w, "/me waves");
        assertEquals("PRIVMSG " + w.getChannelName() + " :\001ACTION waves\001", server.expect("PRIVMSG 127.0.0.1 :\001"));
        waitForText(w, "* tester waves");
        write(w, "/whois bob");
        server.expect("whois bob");
        // The write box sends an unknown slash command without its slash and echoes it as a raw
        // message.
        waitForText(w, "RAW MESSAGE: /whois bob");
        write(w, "/clear");
        // /clear leaves only its own line in the window.
        assertEquals("window cleared! ", text(w));
    }

    @Test
    public void disconnectSendsQuitAndANewConnectStartsClean() throws Exception {
        ServerWindow w = welcome("tester", "#a");
        server.send(":bob!b@127.0.0.1 PRIVMSG #a :hello");
        waitFor("the channel", () -> coline.getChannelMap().size() == 1);
        w.commandAction(w.disconnectCommand, w.getChatCanvas());
        server.expect("Quit");
        waitFor("the form", () -> current() == coline.mainScreen);
        server.close();
        ServerWindow again = connect("tester", "");
        assertNotSame(w, again);
        // Only the new server window is listed and no channel remains, because onDisconnect
        // emptied both.
        assertEquals(1, coline.windows.size());
        assertTrue(coline.getChannelMap().isEmpty());
    }

    @Test
    public void aLostConnectionIsShownWhenTheClientNextWrites() throws Exception {
        ServerWindow w = welcome("tester", "");
        // The client notices the closed socket only when it next writes, so joins are tried up to
        // five times, 300 ms apart, until an alert is shown.
        server.socket.close();
        for (int i = 0; i < 5 && !(current() instanceof javax.microedition.lcdui.Alert); i++) {
            w.commandAction(w.joinChannelCommand, w.getChatCanvas());
            box(w).setString("x");
            w.commandAction(w.okCommand, current());
            Thread.sleep(300);
        }
        assertTrue(alertText().contains("Exception"));
        assertTrue(coline.windows.isEmpty());
    }

    @Test
    public void aRefusedConnectionIsShownAndTheFormComesBack() throws Exception {
        coline a = app();
        int closedPort;
        // The port is taken and freed at once, so nothing listens on it and the connect is
        // refused.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) { closedPort = s.getLocalPort(); }
        a.server.setString("127.0.0.1");
        a.port.setString(String.valueOf(closedPort));
        a.commandAction(a.connectCommand, coline.mainScreen);
        // The alert shows the exception's toString exactly.
        assertEquals("java.net.ConnectException: Connection refused", alertText());
        waitFor("the form", () -> current() == coline.mainScreen || coline.windows.isEmpty());
        assertTrue(coline.windows.isEmpty());
    }
}
