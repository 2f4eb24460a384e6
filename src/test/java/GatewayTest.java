/*
 * Starts the HttpGatewayStub from stubs/ as a separate java process on a free port for the whole
 * class and points coline's gateway list at it. The tests cover moving from a dead gateway URL to
 * the live one, the gateway logging in and joining by itself, an error reported by the gateway,
 * and the switch to HTTP when the socket connector throws ConnectionNotFoundException.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.io.ConnectionNotFoundException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorDelegate;

/** The HTTP gateway (the replacement in stubs/) between coline and the test's IRC server. */
public class GatewayTest extends ColineTestCase {
    static Process gateway;
    static String url;

    @BeforeClass
    public static void startGateway() throws Exception {
        int port = freePort();
        // The gateway's output goes to target/gateway.log rather than the test output.
        gateway = new ProcessBuilder("java", "stubs/HttpGatewayStub.java", String.valueOf(port))
            .redirectErrorStream(true).redirectOutput(new File("target/gateway.log")).start();
        url = "http://127.0.0.1:" + port + "/gw";
        // Waits until the gateway's port accepts a connection before any test runs.
        waitFor("the gateway", () -> {
            try (Socket s = new Socket("127.0.0.1", port)) { return true; } catch (Exception e) { return false; }
        });
    }

    @AfterClass
    public static void stopGateway() {
        gateway.destroy();
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    /**
     * Sets the gateway URLs, turns short poll on and sets gateway login; the caller decides
     * whether HTTP itself (option 0) is on.
     */
    void httpOn(String urls, boolean gatewayLogin) {
        coline a = app();
        a.gatewayUrls.setString(urls);
        coline.options.setSelectedIndex(2, true);
        coline.options.setSelectedIndex(1, gatewayLogin);
    }

    @Test
    public void chatOverTheGatewayWhenTheFirstUrlFails() throws Exception {
        // A port with nothing listening, so this first URL fails and the client goes on to the
        // next.
        String dead = "http://127.0.0.1:" + freePort() + "/gw";
        httpOn(dead + "," + url, false);
        coline.options.setSelectedIndex(0, true);
        ServerWindow w = welcome("tester", "#a");
        waitForText(w, "Could not connect to gateway " + dead);
        waitForText(w, "Trying to connect with gateway " + url);
        server.expect("JOIN #a");
        server.send(":bob!b@127.0.0.1 PRIVMSG #a :over http");
        ChannelScreen cs = channel("#a");
        waitForText(cs, "bob> over http");
        write(cs, "back to you");
        server.expect("PRIVMSG #a :back to you");
        w.commandAction(w.disconnectCommand, w.getChatCanvas());
        waitFor("the gateway to close the IRC connection", () -> server.ended);
    }

    @Test
    public void theGatewayLogsInAndJoins() throws Exception {
        httpOn(url, true);
        coline.options.setSelectedIndex(0, true);
        app().onConnect.setString("MODE tester +i");
        app().friends.setString("alice");
        ServerWindow w = welcome("tester", "#a,b");
        server.expect("JOIN #a");
        server.expect("JOIN #b");
        server.expect("MODE tester +i");
        server.expect("ISON alice");
        // The wait gives any extra line time to arrive before the whole list is compared.
        Thread.sleep(1500);
        // The server saw exactly one login and these lines in this order, so the client added no
        // NICK, USER or join of its own.
        assertEquals("[NICK tester, USER tester Wireless Wireless :User, JOIN #a, JOIN #b, MODE tester +i, ISON alice]",
            server.received.toString());
        // With the gateway logging in, the server window shows no "Connected to server" line.
        assertFalse(text(w).contains("Connected to server"));
    }

    @Test
    public void aGatewayErrorIsShown() throws Exception {
        httpOn(url, false);
        coline.options.setSelectedIndex(0, true);
        // Nothing listens on this IRC port, so the gateway's own connect is refused and its error
        // reaches the alert.
        app().port.setString(String.valueOf(freePort()));
        app().commandAction(app().connectCommand, coline.mainScreen);
        String error = alertText();
        assertTrue(error, error.contains("Connection refused") && error.endsWith("(Error from http gateway)"));
    }

    @Test
    public void aDeviceWithoutSocketsFallsBackToTheGateway() throws Exception {
        // Every call on this connector throws ConnectionNotFoundException, as on a device without
        // sockets.
        Object noSockets = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {ConnectorDelegate.class},
            (proxy, method, args) -> { throw new ConnectionNotFoundException("no sockets"); });
        // Registered for the socket scheme only; http still goes through the real connector.
        ImplFactory.registerGCF("socket", noSockets);
        try {
            httpOn(url, false);
            // HTTP is off here, so Connect starts on a socket and must fall back to the gateway.
            ServerWindow w = welcome("tester", "#a");
            waitForText(w, "Your device does not support sockets!");
            server.expect("JOIN #a");
            server.send(":bob!b@127.0.0.1 PRIVMSG tester :still there?");
            waitFor("the private window", () -> coline.privateWindows.get("BOB") != null);
            waitForText((ChatWindow)coline.privateWindows.get("BOB"), "bob> still there?");
            IrcSettings saved = new IrcSettings(app().display);
            saved.loadSettings();
            // The fallback saved connection type 1, the gateway, for the next start.
            assertEquals(1, saved.connectionType);
            w.commandAction(w.disconnectCommand, w.getChatCanvas());
            // onDisconnect ticks HTTP on in the form to match the saved setting.
            assertTrue(coline.options.isSelected(0));
        } finally {
            // Removed in finally, so later tests get real sockets even when this one fails.
            ImplFactory.unregistedGCF("socket", noSockets);
        }
    }
}
