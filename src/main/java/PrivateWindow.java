import javax.microedition.lcdui.Display;

/**
 * A private chat with one nick; what is written here goes to that nick.
 */
public final class PrivateWindow extends ChatWindow {

    public PrivateWindow(Display display, IrcSettings config, ChatConnection gateway, String nick) {
        super(display, config, gateway, nick, 0xc8ffc8);
    }
}
