/*
 * Drives the client through server lines. Each test first calls welcome or connect from
 * ColineTestCase, then makes the peer send raw IRC lines. It then checks the client's reaction in
 * one of three ways: server.expect for lines the client writes back, waitForText for window text,
 * and alert for dialogs. Because expect scans every line received so far, answers may arrive in
 * any order.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The lines from the server that ServerConnection.parseLine handles. */
public class ServerMessagesTest extends ColineTestCase {
    /**
     * Message prefix nick!user@host with a trailing space, so a command can be appended directly.
     */
    static final String BOB = ":bob!b@127.0.0.1 ";

    @Test
    public void pingNoticesAndOtherLines() throws Exception {
        ServerWindow w = welcome("tester", "#a");
        server.send(":tester!t@127.0.0.1 JOIN :#a");
        server.send("PING :irc.test");
        assertEquals("PONG :irc.test", server.expect("PONG"));
        waitForText(w, "*** PING? PONG!");
        server.send(":irc.test 372 tester :- the motd");
        waitForText(w, "- the motd");
        server.send(":irc.test NOTICE tester :server notice");
        waitForText(w, "-tester- server notice");
        // A NOTICE with a user prefix must land in the open channel window; the next assertion
        // checks it stays out of the server window.
        server.send(BOB + "NOTICE tester :user notice");
        waitForText(channel("#a"), "-bob- user notice");
        assertFalse(text(w).contains("user notice"));
    }

    @Test
    public void ctcpRequestsAreAnswered() throws Exception {
        welcome("tester", "");
        // The \001 bytes delimit CTCP requests; all four go out at once, and the expects below can
        // match the replies in any order.
        for (String q : new String[] {"VERSION", "TIME", "FINGER", "PING 42"}) server.send(BOB + "PRIVMSG tester :\001" + q + "\001");
        assertTrue(server.expect("NOTICE bob :\001VERSION ").endsWith(")\001"));
        // The reply must end in a dotted date and a colon-separated time, then \001.
        assertTrue(server.expect("NOTICE bob :\001TIME ").matches(".*TIME \\d+\\.\\d+\\.\\d+ \\d+:\\d+:\\d+\001"));
        server.expect("NOTICE bob :\001FINGER ");
        assertEquals("NOTICE bob :\001PING 42\001", server.expect("NOTICE bob :\001PING"));
    }

    @Test
    public void ctcpRepliesAreShown() throws Exception {
        ServerWindow w = welcome("tester", "#a");
        server.send(":irc.test 353 tester = #a :@bob tester");
        ChannelScreen cs = channel("#a");
        cs.commandAction(cs.namesCommand, cs.getChatCanvas());
        select(cs, "@bob");
        select(cs, "Ping");
        String ping = server.expect("PRIVMSG bob :\001PING ");
        // The prefix "PRIVMSG bob :\001PING " is 19 characters, so substring(19) is the token plus
        // the closing \001. Echoing it at once gives an elapsed time of 0 sec.
        server.send(BOB + "NOTICE tester :\001PING " + ping.substring(19) + "\001");
        waitForText(w, "[bob PING reply]:0 sec");
        server.send(BOB + "NOTICE tester :\001VERSION other 2.0\001");
        waitForText(w, "[bob VERSION reply]:OTHER 2.0");
    }

    @Test
    public void privateAndChannelMessagesWithTheirNotices() throws Exception {
        coline.options.setSelectedIndex(4, true);
        coline.options.setSelectedIndex(6, true);
        welcome("tester", "#a");
        server.send(BOB + "PRIVMSG tester :psst");
        assertEquals("psst", alert("bob"));
        server.send(BOB + "PRIVMSG tester :\001ACTION winks\001");
        // Private windows are keyed by the upper-cased nick.
        ChatWindow pw = (ChatWindow)coline.privateWindows.get("BOB");
        waitForText(pw, "bob> psst");
        waitForText(pw, "* bob  winks");
        server.send(BOB + "PRIVMSG #a :hi all");
        assertEquals("bob\nhi all", alert("#a"));
        waitForText(channel("#a"), "bob> hi all");
    }

    @Test
    public void nickChangesFollowInListsAndWindows() throws Exception {
        welcome("tester", "a");
        server.send(":tester!t@127.0.0.1 JOIN :#a");
        server.send(":irc.test 353 tester = #a :tester @bob");
        server.send(BOB + "PRIVMSG tester :hello");
        waitFor("bob's window", () -> coline.privateWindows.get("BOB") != null);
        server.send(BOB + "NICK :robert");
        ChannelScreen cs = channel("#a");
        waitForText(cs, "bob is now known as robert");
        waitFor("bob's window renamed", () -> coline.privateWindows.get("ROBERT") != null);
        assertTrue(cs.hasNick("robert") && !cs.hasNick("bob"));
        // The rename must leave the channel map at exactly one entry.
        assertEquals(1, coline.getChannelMap().size());
        server.send(":tester!t@127.0.0.1 NICK :newme");
        // A NICK from the own prefix must update the stored nick.
        waitFor("the own nick", () -> coline.settings.nick.equals("newme"));
    }

    @Test
    public void channelEventsChangeTheNickList() throws Exception {
        welcome("tester", "#a");
        server.send(":irc.test 353 tester = #a :tester carol dave");
        server.send(BOB + "JOIN :#a");
        ChannelScreen cs = channel("#a");
        waitForText(cs, "bob has joined #a");
        // Each pair is a MODE change and the entry it should leave: +o adds @, +v adds +, and -o
        // or -v drops the prefix again.
        for (String[] step : new String[][] {{"+o", "@bob"}, {"-o", "bob"}, {"+v", "+bob"}, {"-v", "bob"}}) {
            server.send(":op!o@127.0.0.1 MODE #a " + step[0] + " bob");
            waitFor(step[1], () -> cs.nicks.contains(step[1]));
        }
        // Combined modes apply to the nicks in order: o to carol, v to dave.
        server.send(":op!o@127.0.0.1 MODE #a +ov carol dave");
        waitFor("+ov", () -> cs.nicks.contains("@carol") && cs.nicks.contains("+dave"));
        server.send(BOB + "TOPIC #a :new topic");
        waitForText(cs, "bob changed topic to 'new topic'");
        waitFor("the topic", () -> "new topic".equals(cs.topic));
        server.send(BOB + "PART #a :bye");
        server.send(":op!o@127.0.0.1 KICK #a carol :out");
        server.send(":dave!d@127.0.0.1 QUIT :gone");
        waitForText(cs, "dave has quit irc (gone)");
        // After bob parts, carol is kicked and dave quits, only tester is left, and the title
        // count reads [1].
        waitFor("the nick list and title", () -> "[tester]".equals(cs.nicks.toString()) && "#a [1]".equals(cs.chatCanvas.title));
        server.send(":op!o@127.0.0.1 KICK #a tester :out");
        assertEquals("You have been kicked from #a of op (out)", alert("Kicked"));
    }

    @Test
    public void whoisRepliesAreShownTogether() throws Exception {
        welcome("tester", "");
        // Fields come from the numerics 311 (nick, name, user@host), 312 (server), 317 (idle) and
        // 319 (channels); 318 ends the reply and brings up the alert.
        String expected = "Nick: bob\nName: Bob B\nAddress: b@host\nServer: irc.test\nIdle: 5seconds\nChannels: #a\n";
        // Running the same reply twice checks the second alert still equals expected, so the
        // fields do not accumulate.
        for (int i = 0; i < 2; i++) {
            server.send(":irc.test 311 tester bob b host * :Bob B");
            server.send(":irc.test 312 tester bob irc.test :irc.test");
            server.send(":irc.test 317 tester bob 5 :seconds idle");
            server.send(":irc.test 319 tester bob :#a");
            server.send(":irc.test 318 tester bob :End of WHOIS");
            assertEquals(expected, alert("Whois"));
            // Going back to the main form lets the next alert call find a new alert.
            app().display.setCurrent(coline.mainScreen);
            waitFor("the form", () -> current() == coline.mainScreen);
        }
    }

    @Test
    public void listNamesAndIson() throws Exception {
        // The comma-separated friends must go out as one ISON with spaces.
        app().friends.setString("alice,bob");
        ServerWindow w = welcome("tester", "#a");
        server.expect("ISON alice bob");
        server.send(":tester!t@127.0.0.1 JOIN :#a");
        server.send(":irc.test 332 tester #a :the topic");
        ChannelScreen cs = channel("#a");
        waitForText(cs, "Topic is 'the topic'");
        // A LIST entry for an unjoined channel must not add a channel, while the entry for #a
        // updates its topic.
        server.send(":irc.test 322 tester #b 3 :b topic");
        server.send(":irc.test 322 tester #a 3 :listed topic");
        waitFor("the listed topic", () -> "listed topic".equals(cs.topic));
        assertEquals(1, coline.getChannelMap().size());
        server.send(":irc.test 353 tester = #a :@bob tester");
        server.send(":irc.test 366 tester #a :End of NAMES list");
        waitForText(cs, "Nicks in channel: @bob, tester");
        server.send(":irc.test 353 tester = #a :a b c d e f g h i j k");
        server.send(":irc.test 366 tester #a :End of NAMES list");
        // This batch of eleven names yields a count message instead of the list.
        waitForText(cs, "Its 11 persons in this channel.");
        // RPL_ISON 303 naming alice opens her window as online; an empty 303 then reports her
        // offline.
        server.send(":irc.test 303 tester :alice");
        waitFor("alice's window", () -> coline.privateWindows.get("ALICE") != null);
        waitForText((ChatWindow)coline.privateWindows.get("ALICE"), "alice is online!");
        server.send(":irc.test 303 tester :");
        waitForText(w, "alice is offline!");
        // Clearing the list makes the loop see only a newly sent ISON. Its exact text, with a
        // trailing space, is polled every 500 ms for up to 70 seconds.
        server.received.clear();
        long end = System.currentTimeMillis() + 70000;
        while (!server.received.contains("ISON alice bob ") && System.currentTimeMillis() < end) Thread.sleep(500);
        assertTrue(server.received.contains("ISON alice bob "));
    }

    @Test
    public void nickInUseOpensChangeNickAndTheNewNickIsKept() throws Exception {
        ServerWindow w = connect("tester", "");
        // 433 uses * as the target because no nick has been accepted yet.
        server.send(":irc.test 433 * tester :Nickname already in use");
        javax.microedition.lcdui.TextBox box = box(w);
        assertEquals("Change Nick", box.getTitle());
        box.setString("tester2");
        w.commandAction(w.okCommand, box);
        server.expect("NICK tester2");
        // The welcome addressed to tester2 confirms the new nick.
        server.send(":irc.test 001 tester2 :Welcome");
        waitFor("the new nick", () -> coline.settings.nick.equals("tester2"));
    }

    @Test
    public void noSuchNickIsAnAlert() throws Exception {
        welcome("tester", "");
        server.send(":irc.test 401 tester nobody :No such nick");
        // 401 gives an alert titled with the missing nick.
        assertEquals("No such nick nobody", alert("nobody"));
    }
}
