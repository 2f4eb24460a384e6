import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** The input boxes, the channel's names and menus, and the log view. */
public class WindowsAndLogTest extends ColineTestCase {

    @Test
    public void joinChangeNickAndPrivateChatBoxes() throws Exception {
        ServerWindow w = welcome("tester", "");
        String[][] boxes = {{"Join Channel", "java", "JOIN #java"}, {"Change Nick", "other", "NICK other"}};
        for (String[] b : boxes) {
            w.commandAction(b[0].startsWith("J") ? w.joinChannelCommand : w.changeNickCommand, w.getChatCanvas());
            TextBox box = box(w);
            assertEquals(b[0], box.getTitle());
            box.setString(b[1]);
            w.commandAction(w.okCommand, box);
            server.expect(b[2]);
        }
        w.commandAction(w.privateChatCommand, w.getChatCanvas());
        box(w).setString("@bob");
        w.commandAction(w.okCommand, current());
        waitFor("bob's window shown", () -> coline.privateWindows.get("BOB") != null
            && ((ChatWindow)coline.privateWindows.get("BOB")).getChatCanvas().isShown());
    }

    @Test
    public void namesPagesAndTheNickMenu() throws Exception {
        welcome("tester", "#a");
        StringBuffer names = new StringBuffer("@n00");
        for (int i = 1; i < 45; i++) names.append(i < 10 ? " n0" : " n").append(i);
        server.send(":irc.test 353 tester = #a :" + names);
        ChannelScreen cs = channel("#a");
        waitFor("45 nicks", () -> cs.nicks.size() == 45);
        cs.commandAction(cs.namesCommand, cs.getChatCanvas());
        select(cs, "[Next]");
        select(cs, "[Next]");
        assertEquals("[Back] [Previous] n40 n41 n42 n43 n44 ", entries(shown(List.class)));
        select(cs, "[Previous]");
        select(cs, "n20");
        select(cs, "Whois");
        server.expect("whois n20");
        String[][] menu = {{"Version", "PRIVMSG n20 :\001VERSION"}, {"Op", "mode #a +o n20"}, {"Deop", "mode #a -o n20"},
            {"Voice", "mode #a +v n20"}, {"Devoice", "mode #a -v n20"}, {"Kick", "kick #a n20"}};
        for (String[] m : menu) {
            cs.commandAction(cs.namesCommand, cs.getChatCanvas());
            select(cs, "n20");
            if (!m[0].equals("Version")) select(cs, "Control");
            select(cs, m[0]);
            server.expect(m[1]);
        }
        cs.commandAction(cs.windowsCommand, cs.getChatCanvas());
        select(cs, "#a");
        Thread.sleep(300);
        assertSame(cs.getChatCanvas(), current());
        cs.commandAction(cs.namesCommand, cs.getChatCanvas());
        select(cs, "[Previous]");
        select(cs, "@n00");
        select(cs, "Query");
        waitFor("the query window", () -> coline.privateWindows.get("N00") != null);
    }

    static String entries(List list) {
        String s = "";
        for (int i = 0; i < list.size(); i++) s += list.getString(i) + " ";
        return s;
    }

    @Test
    public void topicEmotionAndClose() throws Exception {
        welcome("tester", "");
        server.send(":tester!t@127.0.0.1 JOIN :#a");
        server.send(":bob!b@127.0.0.1 TOPIC #a :the topic");
        ChannelScreen cs = channel("#a");
        waitFor("the topic", () -> cs.topic.equals("the topic"));
        cs.commandAction(cs.topicCommand, cs.getChatCanvas());
        assertEquals("the topic", alert("Topic"));
        cs.commandAction(cs.writeActionCommand, cs.getChatCanvas());
        box(cs).setString("smiles");
        cs.commandAction(cs.sendActionCommand, current());
        server.expect("PRIVMSG #a :\001ACTION smiles\001");
        waitForText(cs, "* tester smiles");
        cs.commandAction(cs.closeCommand, cs.getChatCanvas());
        server.expect("part #a");
        server.send(":tester!t@127.0.0.1 PART #a :");
        server.send("PING :after");
        server.expect("PONG :after");
        assertFalse(coline.windows.contains(cs));
        assertTrue(coline.getChannelMap().isEmpty());
    }

    @Test
    public void theLogViewWrapsLimitsScrollsAndDraws() throws Exception {
        app().messageLimit.setString("30");
        app().fontSize.setSelectedIndex(0, true);
        ServerWindow w = welcome("tester", "");
        LogCanvas log = w.chatCanvas;
        w.clearMessages();
        for (int i = 0; i < 40; i++) w.addLine("line " + i + (i == 39 ? " and a long line that wraps past the width" : ""), false);
        assertEquals(30, log.lines.size());
        assertTrue(((ChatMessage)log.lines.elementAt(0)).getText().startsWith("line 1"));
        Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        int row = 29;
        for (; !((ChatMessage)log.lines.elementAt(row)).lineStart; row--) {
            assertTrue(font.stringWidth(((ChatMessage)log.lines.elementAt(row)).getText().trim()) <= log.getWidth() - 15);
        }
        assertTrue(row < 28 && ((ChatMessage)log.lines.elementAt(row)).getText().startsWith("line 39"));
        int visible = (log.getHeight() - 3) / font.getHeight() - 1, end = 30 - visible;
        int[][] keys = {{log.getKeyCode(Canvas.UP), end - 1}, {'3', end - 1 - visible}, {'1', 0}, {log.getKeyCode(Canvas.DOWN), 1},
            {'9', 1 + visible}, {'7', end}};
        for (int[] k : keys) {
            log.keyPressed(k[0]);
            assertEquals(k[1], log.scrollOffset);
        }
        w.clearMessages();
        StringBuffer longLine = new StringBuffer("start");
        for (int i = 0; i < 120; i++) longLine.append(" word").append(i);
        w.addLine(longLine.toString(), false);
        assertFalse(((ChatMessage)log.lines.elementAt(0)).lineStart);
        assertTrue(WindowCommandsTest.countPixels(log, 0) > 0);
        w.clearMessages();
        w.addLine("plain text", false);
        int plain = WindowCommandsTest.countPixels(log, 0);
        for (String code : new String[] {"\u0002", "\u001f"}) {
            w.clearMessages();
            w.addLine(code + "plain text", false);
            assertTrue(code, WindowCommandsTest.countPixels(log, 0) > plain);
        }
        server.send(":bob!b@127.0.0.1 PRIVMSG tester :hi");
        waitFor("bob's window", () -> coline.privateWindows.get("BOB") != null);
        waitFor("the red dot", () -> WindowCommandsTest.countPixels(log, 0xff0000) > 0);
        log.keyPressed('*');
        assertEquals("Write text", box(w).getTitle());
    }
}
