import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Klassen representerar en skärm som visas för varje
 * kanal som man joinar. Vanligt chat-flöde visas med alla meddelanden som
 * anges.
 */
public final class ChannelScreen extends ChatWindow {
     
    private List namesList;
    private List menuList;
    private List controlList;
    
    protected Command namesCommand;
    protected Command closeCommand;
    protected Command topicCommand;
    protected Vector nicks;
    
    private int pageIndex = 0;
    
    protected boolean receivingNames = false;
    protected String topic = "";

    /**
     * Konstruktor.
     */
    public ChannelScreen(Display display, IrcSettings config, ChatConnection gateway, String channel)  {
	super(display, config, gateway, channel, 0xc8c8ff);
	nicks = new Vector();
	Displayable canvas = getChatCanvas();
	// Lägger till egna "Command"-objekt i menyn.
	writeActionCommand = new Command("Use Emotion (/me)", Command.OK, 11);
	namesCommand = new Command("Names", Command.SCREEN, 12);
	topicCommand = new Command("View Topic", Command.SCREEN, 15);
	closeCommand = new Command("Close", Command.SCREEN, 100);
	canvas.addCommand(namesCommand);
	canvas.addCommand(topicCommand);
	canvas.addCommand(closeCommand);
	canvas.addCommand(writeActionCommand);
    } /*--- end ChannelScreen() ---*/
    
    public final void commandAction(Command c, Displayable d) {
	try {
	    // The superclass handles its own commands first. The branches below are chosen by which
	    // list field is non-null, so each is reset to null when its screen is left; the nick menu,
	    // which stays set under the control list, only by a selection in it.
	    super.commandAction(c, d);
	    if (c == namesCommand) {
		showNames();
	    } else if (c == closeCommand) {
		gateway.send("part " + getChannelName());
		closeWindow();
	    } else if (c == topicCommand) {
		Alert topicBox = new Alert("Topic", topic, null, AlertType.INFO);
		topicBox.setTimeout(Alert.FOREVER);
		display.setCurrent(topicBox);
	    }
	    else if (namesList != null && c == List.SELECT_COMMAND) {
		boolean done = false;
		String action = namesList.getString(namesList.getSelectedIndex());
		// Index 0 is always "[Back]".
		if (namesList.getSelectedIndex() == 0) {
		    showChatCanvas();
		    namesList = null;
		    done = true;
		} else {
		    // Navigation entries are matched by text, so a nick spelled "[Next]" or "[Previous]"
		    // would page instead.
		    if ("[Next]".equals(action)) {
			pageIndex++;
			showNames();
			done = true;
		    } else if ("[Previous]".equals(action)) {
			pageIndex--;
			showNames();
			done = true;
		    }
		}
		if (!done) {
		    done = true;
		    // The selected nick becomes the menu title; later branches read the target nick back
		    // from that title.
		    String title = action;
		    menuList = new List(title, List.IMPLICIT);
		    menuList.append("Query", null);
		    menuList.append("Whois", null);
		    menuList.append("Control", null);
		    menuList.append("Ping", null);
		    menuList.append("Version", null);
		    menuList.append("[Back]", null);
		    menuList.setCommandListener(this);
		    display.setCurrent(menuList);
		    namesList = null;
		}
	    }
	    else if (controlList != null && c == List.SELECT_COMMAND) {
		String action = controlList.getString(controlList.getSelectedIndex());
		String match = StringUtil.cleanNick(controlList.getTitle());
		if ("[Back]".equals(action)) {
		    controlList = null;
		    showNames();
		    return;
		}
		else if ("Op".equals(action)) {
		    gateway.send("mode " + getChannelName() + " +o " + StringUtil.cleanNick(match));
		}
		else if ("Deop".equals(action)) {
		    gateway.send("mode " + getChannelName() + " -o " + StringUtil.cleanNick(match));
		}
		else if ("Voice".equals(action)) {
		    gateway.send("mode " + getChannelName() + " +v " + StringUtil.cleanNick(match));
		}
		else if ("Devoice".equals(action)) {
		    gateway.send("mode " + getChannelName() + " -v " + StringUtil.cleanNick(match));
		}
		else if ("Kick".equals(action)) {
		    gateway.send("kick " + getChannelName() + " " + StringUtil.cleanNick(match));
		}
		showChatCanvas();
		controlList = null;
	    }
	    else if (d == menuList && c == List.SELECT_COMMAND) {
		String title = menuList.getTitle();
		String action = menuList.getString(menuList.getSelectedIndex());
		String match = StringUtil.cleanNick(action);
		if ("[Back]".equals(match)) {
		    showNames();
		    menuList = null;
		}
		else if ("Whois".equals(match)) {
		    gateway.send("whois " + StringUtil.cleanNick(title));
		    showChatCanvas();
		    menuList = null;
		}
		else if ("Query".equals(match)) {
		    PrivateWindow privateChat;
		    privateChat = coline.openQuery(title, display, config, gateway);
		    privateChat.showChatCanvas();
		    menuList = null;
		}
		else if ("Control".equals(match)) {
		    // menuList stays set, but controlList is tested first, so selections go to the control
		    // branch.
		    controlList = new List(title, List.IMPLICIT);
		    controlList.append("Op", null);
		    controlList.append("Deop", null);
		    controlList.append("Voice", null);
		    controlList.append("Devoice", null);
		    controlList.append("Kick", null);
		    controlList.append("[Back]", null);
		    controlList.setCommandListener(this);
		    display.setCurrent(controlList);
		}
		else if ("Ping".equals(match)) {
		    // The number, possibly negative, is the key in pingTimes under which the send time is
		    // stored for matching the reply.
		    int ping = new Random().nextInt();
		    coline.pingTimes.put(ping + "", new Long(System.currentTimeMillis()));
		    gateway.send("PRIVMSG " + StringUtil.cleanNick(title) + " :" + '\001' + "PING " + ping);
		    showChatCanvas();
		    menuList = null;
		}
		else if ("Version".equals(match)) {
		    gateway.send("PRIVMSG " + StringUtil.cleanNick(title) + " :" + '\001' + "VERSION");
		    showChatCanvas();
		    menuList = null;
		}
	    } 
	}
	catch (IOException e) {
	    coline.showError( e , display , coline.errorTitle );
	}
    } /*--- end commandAction() ---*/

    // =============================
    //     
    // CHAT-BEFINS
    //
    // =============================
    //
	
	// =============================
    //     
    // USERNAMES-BEFINS
    //
    // =============================
    //
	
    /**
     * Lägger till nick i vektorn, alltså i rätt ordning enligt alfabetet. Denna vektor är
     * en (troligen korrekt) spegling av namnen/nicks i kanalen och alla dessa kan man
     * se genom den specifika knappen.
     */
    public final void addNick(String nick) {
		int size = nicks.size();
		String user = nick.toUpperCase();
		// Keeps the list sorted case-insensitively; a nick is inserted before the first entry that
		// is equal or greater. Duplicates are not checked.
		for (int i = 0; i < size; i++) {
		    if (user.compareTo(((String)nicks.elementAt(i)).toUpperCase()) < 1) {
				nicks.insertElementAt(nick, i);
				return;
		    }
        }
        nicks.addElement(nick);
    } /*--- end addNick() ---*/

    /**
     * Uppdaterar titeln på skärmen så att det visar aktuellt antal users online
     * i denna kanal.
     */
    public final void updateTitle() {
		((LogCanvas)getChatCanvas()).title = getChannelName() + " [" + nicks.size() + "]";
    } /*--- end updateTitle() ---*/

    /**
     * Returnerar <code>true</code> om denna kanal innehåller den nick som parametern
     * anger, annars <code>false</code>.
     */
    public final boolean hasNick(String nick) {
		int size = nicks.size();
		// Both sides go through cleanNick before the case-sensitive comparison.
		String nick2 = StringUtil.cleanNick(nick);
		for (int i = 0; i < size; i++) {
		    String n = StringUtil.cleanNick((String)nicks.elementAt(i));
		    if (n.equals(nick2)) {
				return true;
		    }
        }
        return false;
    } /*--- end hasNick() ---*/

    /**
     * Tar bort det specifierade namnet (eller nicknamnet) ur listan
     * som upprätthåller de namn som finns i denna <code>Channel</code>.
     */
    public final void removeNick(String nick) {
		int size = nicks.size();
		for (int i = 0; i < size; i++) {
		    String n = (String)nicks.elementAt(i);
		    // Only stored entries are cleaned, so the caller must pass an already cleaned nick.
		    // Only the first match is removed.
		    if (StringUtil.cleanNick(n).equals(nick)) {
				nicks.removeElementAt(i);
				return;
		    }
        }
    } /*--- end removeNick() ---*/
    
    /**
     * Visar alla nicks som finns i denna kanal, 20 per sida.
     */
    private void showNames() {
		namesList = new List("Names", List.IMPLICIT);
		namesList.append("[Back]", null);
		// Twenty nicks per page. With 45 nicks and pageIndex 1 the list shows Previous, Next and
		// entries 20..39.
		int end = ((pageIndex + 1) * 20);
		if (pageIndex > 0) {
		    namesList.append("[Previous]", null);
		}
		if (nicks.size() > end) {
		    namesList.append("[Next]", null);
		}
		for (int idx = (pageIndex * 20); idx < end && idx < nicks.size(); idx++) {
		    String txt = (String)nicks.elementAt(idx);
		    namesList.append(txt, null);
		}
		namesList.setCommandListener(this);
		display.setCurrent(namesList);
    } /*--- end showNames() ---*/

    /**
     * Stänger fönstret och tar bort denna <code>Channel</code> ur tabellen
     * över kanaler.
     */
    public final void closeWindow() {
		// The channel map is keyed by the upper-cased channel name.
		coline.getChannelMap().remove(getChannelName().toUpperCase());
		super.closeWindow();
    } /*--- end closeWindow() ---*/
    

}
