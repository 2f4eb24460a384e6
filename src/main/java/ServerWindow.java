import javax.microedition.lcdui.Display;

/**
 * The server's status window: status lines, server notices and every other server line.
 */
public final class ServerWindow extends ChatWindow {

    public ServerWindow(Display display, IrcSettings config, ChatConnection gateway) {
        super(display, config, gateway, config.server, 0xffc8c8);
    }
}
