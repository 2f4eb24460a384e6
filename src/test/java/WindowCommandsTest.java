import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** The window list and keys, favorites, formatting characters. */
public class WindowCommandsTest extends ColineTestCase {

    @Test
    public void theWindowListAndTheLeftAndRightKeysSwitchWindows() throws Exception {
        ServerWindow w = welcome("tester", "");
        server.send(":tester!t@127.0.0.1 JOIN :#a");
        server.send(":tester!t@127.0.0.1 JOIN :#b");
        ChannelScreen a = channel("#a"), b = channel("#b");
        w.commandAction(w.windowsCommand, w.getChatCanvas());
        select(w, "#b");
        waitFor("#b shown", () -> b.getChatCanvas().isShown());
        press(b, Canvas.LEFT);
        waitFor("the first window shown", () -> w.getChatCanvas().isShown());
        press(w, Canvas.LEFT);
        waitFor("#a shown", () -> a.getChatCanvas().isShown());
        press(a, Canvas.RIGHT);
        waitFor("the first window shown", () -> w.getChatCanvas().isShown());
        press(w, Canvas.RIGHT);
        waitFor("the last window shown", () -> b.getChatCanvas().isShown());
    }

    /** Presses a key on the window's canvas on the event thread, where the device sends keys. */
    static void press(ChatWindow w, int gameAction) {
        app().display.callSerially(() -> w.chatCanvas.keyPressed(w.chatCanvas.getKeyCode(gameAction)));
    }

    @Test
    public void favoritesAreSavedPickedAndDeleted() throws Exception {
        ServerWindow w = welcome("tester", "");
        w.commandAction(w.privateChatCommand, w.getChatCanvas());
        TextBox box = box(w);
        for (String nick : new String[] {"alice", "alex"}) {
            box.setString(nick);
            w.commandAction(w.saveFavCommand, box);
        }
        IrcSettings saved = new IrcSettings(app().display);
        saved.loadSettings();
        assertEquals("[alice, alex]", saved.favorites.toString());

        box.setString("al");
        w.commandAction(w.favoritesCommand, box);
        select(w, "alex");
        assertEquals("alex", box(w).getString());
        box.setString("ali");
        w.commandAction(w.favoritesCommand, box);
        assertEquals("alice", box.getString());

        w.commandAction(w.deleteFavCommand, box);
        select(w, "alex");
        assertEquals("Deleted", alertText());
        saved.loadSettings();
        assertEquals("[alice]", saved.favorites.toString());
        w.commandAction(w.okCommand, box);
        waitFor("the private window", () -> coline.privateWindows.get("ALICE") != null);
    }

    @Test
    public void formattingCharactersGoOutAndAreDrawn() throws Exception {
        ServerWindow w = welcome("tester", "");
        w.commandAction(w.publicSendCommand, w.getChatCanvas());
        TextBox box = box(w);
        w.commandAction(w.insertColourCommand, box);
        box.setString(box.getString() + "4red ");
        w.commandAction(w.insertBoldCommand, box);
        w.commandAction(w.insertUnderlineCommand, box);
        box.setString(box.getString() + "loud");
        w.commandAction(w.sendTextCommand, box);
        assertEquals("PRIVMSG 127.0.0.1 :\u00034red \u0002\u001floud", server.expect("PRIVMSG"));
        assertTrue(countPixels(w.chatCanvas, 0xff0000) > 0);
    }

    static int countPixels(LogCanvas canvas, int rgb) {
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(image.getGraphics());
        int[] pixels = new int[canvas.getWidth() * canvas.getHeight()];
        image.getRGB(pixels, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), canvas.getHeight());
        int n = 0;
        for (int p : pixels) if ((p & 0xffffff) == rgb) n++;
        return n;
    }
}
