/*
 * Drives one chat window of the IRC client: a LogCanvas shows its lines, and this object is the
 * CommandListener for the canvas, the shared TextBox and the windows, favorites and delete lists.
 * A command opens a TextBox, and its title or the commands added to it decide what OK or Send does
 * later, so inputBox, favoritesList and deleteList hold the current dialog state and are set back
 * to null when it closes. Outgoing text goes to the ChatConnection as IRC lines and is echoed
 * through addLine and addMessage, which also set the canvas activity mark. Windows register in
 * coline.windows, which the Windows list and closeWindow walk.
 */
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class ChatWindow implements CommandListener {
  protected Display display;
  protected ChatConnection gateway;
  protected IrcSettings config;
  /**
   * Shared by every dialog; its title and the commands added to it tell commandAction what OK,
   * Send and the favorites commands act on. It is set to null when a dialog closes.
   */
  protected TextBox inputBox;
  protected Command publicSendCommand;
  protected Command writeActionCommand;
  protected Command sendActionCommand;
  protected Command saveFavCommand;
  protected Command favoritesCommand;
  protected Command deleteFavCommand;
  protected Command sendTextCommand;
  protected Command cancelCommand;
  protected Command okCommand;
  protected Command insertColourCommand;
  protected Command insertBoldCommand;
  protected Command insertUnderlineCommand;
  protected Command disconnectCommand;
  protected Command windowsCommand;
  private String channelName;
  private List windowList;
  private List favoritesList;
  /**
   * Non-null only from deleteFavorite until a deletion or Cancel; Cancel uses it to return to the
   * input box instead of the canvas.
   */
  private List deleteList;
  protected Command joinChannelCommand;
  protected Command privateChatCommand;
  protected Command changeNickCommand;
  protected LogCanvas chatCanvas;
  /**
   * Nick sent by the last Change Nick, recorded as the NICK line is handed to the gateway rather
   * than when the server accepts it.
   */
  protected String pendingNick = null;

  public ChatWindow(Display display, IrcSettings config, ChatConnection gateway, String channelName, int color) {
    // A ServerWindow is left out of coline.windows only while config.listAllWindows is zero.
    // Every other window registers itself here.
    if(config.listAllWindows != 0 || !(this instanceof ServerWindow))
      coline.windows.push(this);
    this.display = display;
    this.channelName = channelName;
    this.config = config;
    this.gateway = gateway;

    // Commands for the input boxes and lists; only the screen commands created below are put on
    // the canvas here.
    this.favoritesCommand = new Command("Favorites", Command.OK, 2);
    this.saveFavCommand = new Command("Save Fav", Command.OK, 3);
    this.deleteFavCommand = new Command("Delete Fav", Command.OK, 4);
    this.sendTextCommand = new Command("Send", Command.OK, 1);
    this.cancelCommand = new Command("Cancel", Command.CANCEL, 2);
    this.okCommand = new Command("Ok", Command.OK, 1);
    this.insertColourCommand = new Command("Insert Colour Character", Command.ITEM, 6);
    this.insertBoldCommand = new Command("Insert Bold Character", Command.ITEM, 6);
    this.insertUnderlineCommand = new Command("Insert Underline Chararcter", Command.ITEM, 6);
    this.sendActionCommand = new Command("Send", Command.OK, 1);
    this.publicSendCommand = new Command("Send Public Message", Command.OK, 10);
  
    this.windowsCommand = new Command("Windows", Command.SCREEN, 20);
    this.joinChannelCommand = new Command("Join Channel", Command.SCREEN, 30);
    this.privateChatCommand = new Command("Private Chat", Command.SCREEN, 40);
    this.changeNickCommand = new Command("Change Nick", Command.SCREEN, 50);
    this.disconnectCommand = new Command("Disconnect", Command.SCREEN, 70);

    // Each window owns its own canvas, marked by the header colour, and this window handles the
    // canvas commands.
    this.chatCanvas = new LogCanvas(channelName, this.config);
    this.chatCanvas.headerColor = color;
    this.chatCanvas.addCommand(this.publicSendCommand);
    this.chatCanvas.addCommand(this.disconnectCommand);
    this.chatCanvas.addCommand(this.joinChannelCommand);
    this.chatCanvas.addCommand(this.changeNickCommand);
    this.chatCanvas.addCommand(this.privateChatCommand);
    this.chatCanvas.addCommand(this.windowsCommand);

    this.chatCanvas.setCommandListener(this);
  }

  public void commandAction(Command c, Displayable d) {
      try {
      if (c == joinChannelCommand) {
        // Join Channel, Change Nick and Private Chat all use a 30-character box; the OK branch
        // tells them apart by title.
        inputBox = new TextBox("Join Channel", "", 30, TextField.ANY);
        inputBox.setCommandListener(this);
        inputBox.addCommand(okCommand);
        inputBox.addCommand(cancelCommand);
        display.setCurrent(inputBox);

      } else if (c == this.changeNickCommand) {
        inputBox = new TextBox("Change Nick", "", 30, TextField.ANY);
        inputBox.setCommandListener(this);
        inputBox.addCommand(okCommand);
        inputBox.addCommand(cancelCommand);
        display.setCurrent(inputBox);

      } else if (c == this.privateChatCommand) {
        // Private Chat also gets the favorites commands, so a nick can be picked, saved or deleted
        // before OK opens the query.
        inputBox = new TextBox("Private Chat", "", 30, TextField.ANY);
        inputBox.setCommandListener(this);
        inputBox.addCommand(okCommand);
        inputBox.addCommand(cancelCommand);
        inputBox.addCommand(favoritesCommand);
        inputBox.addCommand(saveFavCommand);
        inputBox.addCommand(deleteFavCommand);
        display.setCurrent(inputBox);
      } else if (c == this.disconnectCommand) {
        // Marks the connection closed before showing the main screen and letting coline handle the
        // disconnect.
        this.gateway.setConnected(false);
        this.display.setCurrent(coline.mainScreen);
        coline.onDisconnect();
      
      } else if (c == this.publicSendCommand) {
        openWriteText();

      } else if (c == this.writeActionCommand) {
        inputBox = new TextBox("Write Action", "", 1000, TextField.ANY);
        inputBox.setCommandListener(this);
        inputBox.addCommand(this.sendActionCommand);
        inputBox.addCommand(cancelCommand);
        display.setCurrent(inputBox);

      } else if (c == this.windowsCommand) {
        // Lists every registered window by name in registration order; picking one is handled by
        // the SELECT branch below.
        this.windowList = new List("Windows", List.IMPLICIT);
        Enumeration e = coline.windows.elements();
        while (e.hasMoreElements()) {
          ChatWindow w = (ChatWindow) e.nextElement();
          this.windowList.append(w.getChannelName(), null);
        }
        this.windowList.setCommandListener(this);
        this.display.setCurrent(this.windowList);
        // ikkunalistasta välittäminen
      } else if (windowList != null && c == List.SELECT_COMMAND) {
        String windowName = windowList.getString(windowList.getSelectedIndex());
        Enumeration e = coline.windows.elements();
        while (e.hasMoreElements()) {
          ChatWindow w = (ChatWindow) e.nextElement();
          // Windows are matched by name, so every window whose name equals the pick shows its
          // canvas in turn, and the last match stays current.
          if (windowName.equals(w.getChannelName())) {
            w.showChatCanvas();
          }
        }
      }

      // Copies the chosen favorite into the input box; only a selection in the favorites list
      // comes here, even while the list is left set after a single match.
      if (d == this.favoritesList && c == List.SELECT_COMMAND) {
        this.inputBox.setString(this.favoritesList.getString(this.favoritesList.getSelectedIndex()));
        this.display.setCurrent(this.inputBox);
        this.favoritesList = null;
      } else if (c == this.favoritesCommand) {
        System.err.println("OK " + this.config.favorites.size());
        String currentNick = this.inputBox.getString();
        this.favoritesList = new List("Favorites", List.IMPLICIT);

        for (int i = 0; i < this.config.favorites.size(); ++i) {
          String nick = this.config.favorites.elementAt(i).toString();
          if (StringUtil.isEmpty(currentNick) || nick.startsWith(currentNick)) {
            this.favoritesList.append(nick, null);
          }
        }

        if (this.favoritesList.size() == 1) {
          this.inputBox.setString(this.favoritesList.getString(0));
        } else if (this.favoritesList.size() > 1) {
          this.favoritesList.setCommandListener(this);
          this.display.setCurrent(this.favoritesList);
        } else {
          int i;
          for (i = 0; i < this.config.favorites.size(); ++i) {
            String nick = this.config.favorites.elementAt(i).toString();
            this.favoritesList.append(nick, null);
          }

          if (this.favoritesList.size() > 0) {
            this.favoritesList.setCommandListener(this);
            this.display.setCurrent(this.favoritesList);
          } else {
            this.display.setCurrent(new Alert("No favorites exists"));
          }
        }
      } else if (c == this.saveFavCommand) {
        this.saveFavorite();
      } else if (c == this.deleteFavCommand) {
        this.deleteFavorite();
      } else if (c == this.sendTextCommand) {
        this.sendInput();
      } else if (c == this.cancelCommand) {
        // Cancel in the delete list returns to the input box it came from; anywhere else it closes
        // the dialog and shows the canvas.
        if (this.deleteList != null) {
          this.display.setCurrent(this.inputBox);
          this.deleteList = null;
        } else {
          this.showChatCanvas();
          this.inputBox = null;
        }
      } else if (c == sendActionCommand) {
        String text = this.inputBox.getString();
        showChatCanvas();
       this.inputBox = null;
        // Wraps the text in character 1 as a CTCP ACTION to this window's target, then echoes it
        // locally as an outgoing line.
        this.gateway.send("PRIVMSG " + this.getChannelName() + " :" + (char) 1 + "ACTION " + text + (char) 1);
        this.addLine("* " + this.config.nick + " " + text, true);
    

    } else if (c == okCommand) {

        // A channel without a leading # gets one, so "chat" joins "#chat".
        if (inputBox.getTitle().equals("Join Channel")) {
          String channel = inputBox.getString();
          if (!channel.startsWith("#")) {
            channel = "#" + channel;
          }
          showChatCanvas();
          gateway.send("JOIN " + channel);
          inputBox = null;
          // Returns early so the query branch below is not reached.
          return;
        }

        if (inputBox.getTitle().equals("Change Nick")) {
          String nick = inputBox.getString();
          gateway.send("NICK " + nick);
          this.pendingNick = nick;
          showChatCanvas();
          inputBox = null;
          return;
        }

      // Any other OK comes from the Private Chat box and opens a query with the typed nick.
      coline.openQuery(this.inputBox.getString(), display, config, gateway);
        this.inputBox = null;
      } else if (c == this.insertColourCommand) {
        // Appends an IRC formatting control character at the end of the text: 3 for colour, 31 for
        // underline, 2 for bold.
        this.inputBox.setString(this.inputBox.getString() + StringUtil.charToString((char) 3));
      } else if (c == this.insertUnderlineCommand) {
        this.inputBox.setString(this.inputBox.getString() + StringUtil.charToString((char) 31));
      } else if (c == this.insertBoldCommand) {
        this.inputBox.setString(this.inputBox.getString() + StringUtil.charToString((char) 2));
      } else if (this.deleteList != null && this.deleteList.isShown() && c == List.SELECT_COMMAND) {
        // The delete list is built in the same order as config.favorites, so the selected index
        // removes that same entry; the list is then stored via saveRecord(3) and the alert leads
        // back to the input box.
        this.config.favorites.removeElementAt(this.deleteList.getSelectedIndex());
        this.config.saveRecord(3);
        this.display.setCurrent(new Alert("Deleted", "Deleted", null, AlertType.INFO), this.inputBox);
        this.deleteList = null;
      }
    } catch (IOException ex) {
      // An IOException from a send shows an error and returns to the main screen.
      coline.showError(ex, this.display, coline.mainScreen);
    }

  }

	/**
	 * Formats a received line as "* nick text" for an action, "nick> text" otherwise.
	 */
	public final void printLine(String nick, String message, boolean action) {
		if (action) {
			addLine("* " + nick + " " + message, action);
		} else {
			addLine(nick + "> " + message, action);
		}
	}

  /**
   * Outgoing lines get level 2 and others level 1; both count as chat lines for the activity mark.
   */
  public final void addLine(String string, boolean outgoing) {
    addMessage(new ChatMessage(string, outgoing ? 2 : 1));
  }

  /**
   * The canvas's activity is set on each message, not summed. It is 0 while the canvas is visible,
   * 1 after a chat line (type 1 or 2), and 3 after any other type.
   */
  public void addMessage(ChatMessage text) {
    if (this.getChatCanvas().isShown()) {
      this.chatCanvas.activity = 0;
    } else if(text.getLevel() == 1 || text.getLevel() == 2) {
      this.chatCanvas.activity = 1;
    } else {
      this.chatCanvas.activity = 3;
    }

    // Repaints whichever LogCanvas is current, which may belong to another window.
    this.chatCanvas.append(text);
    Displayable d;
    if ((d = this.display.getCurrent()) instanceof LogCanvas) {
      ((LogCanvas) d).repaint();
    }

  }

  public final void showStatus(String status) {
    // Status lines use level 3, so in a hidden window they set activity 3.
    this.addMessage(new ChatMessage("*** " + status, 3));
  }

  public final Displayable getChatCanvas() {
    return this.chatCanvas;
  }

  public final String getChannelName() {
    return this.channelName;
  }

  public final void showChatCanvas() {
    this.display.setCurrent(this.chatCanvas);
  }

  /**
   * Removes this window and shows the most recently registered remaining one; with none left it
   * falls back to the server window's canvas.
   */
  public void closeWindow() {
    coline.windows.removeElement(this);
    if (coline.windows.size() > 0) {
      ChatWindow w = (ChatWindow) coline.windows.lastElement();
      this.display.setCurrent(w.chatCanvas);
    } else {
      this.display.setCurrent(coline.getServerWindow().chatCanvas);
    }

  }

  public final void clearMessages() {
    // Removes every stored line from the canvas; nothing is repainted here.
    this.chatCanvas.lines.removeAllElements();
  }

  protected final void openWriteText() {
    // A 1000-character box with Send and the three insert commands; Send goes to sendInput.
    this.inputBox = new TextBox("Write text", "", 1000, TextField.ANY);
    this.inputBox.setCommandListener(this);
    this.inputBox.addCommand(sendTextCommand);
    this.inputBox.addCommand(cancelCommand);
    this.inputBox.addCommand(insertColourCommand);
    this.inputBox.addCommand(insertBoldCommand);
    this.inputBox.addCommand(insertUnderlineCommand);

    this.display.setCurrent(this.inputBox);
  }

  /**
   * Closes the box before anything is sent, so the canvas returns even for empty text. Text
   * starting with / is a command: /MSG, /ME and /CLEAR are handled here, and any other is sent raw
   * without the slash, so "/join #a" sends "join #a". Other text goes to this window's target as
   * PRIVMSG and is echoed.
   */
  protected void sendInput() throws IOException {
    String toSend = this.inputBox.getString();
    showChatCanvas();
    inputBox = null;

    if (toSend != null && toSend.length() > 0) {
      if (toSend.charAt(0) == '/') {
        // With the words split at spaces, "/msg bob hi there" sends "PRIVMSG bob :hi there " with
        // a trailing space; a /MSG without a target sends nothing.
        if (toSend.toUpperCase().startsWith("/MSG")) {
          String[] words;
          if ((words = StringUtil.split(toSend, " ")).length > 1) {
            String text = "";

          for(int i = 2; i < words.length; ++i) {
            text = text + words[i] + " ";
          }

          this.gateway.send("PRIVMSG " + words[1] + " :" + text);
          this.addMessage(new ChatMessage("Message to " + words[1] + ": " + text, 3));
          }
    } else {
      if (toSend.toUpperCase().startsWith("/ME")) {
        // send only the text after the command as the action
        String action = toSend.substring(3).trim();
        // For "/me waves", substring(3) leaves " waves" and trim gives "waves".
        this.gateway.send("PRIVMSG " + this.getChannelName() + " :" + (char) 1 + "ACTION " + action + (char) 1);
        this.addLine("* " + this.config.nick + " " + action, true);
      } else {
        if (toSend.toUpperCase().startsWith("/CLEAR")) {
          this.clearMessages();
          this.addMessage(new ChatMessage("window cleared!", 3));
        } else {
          this.gateway.send(toSend.substring(1));
          this.addMessage(new ChatMessage("RAW MESSAGE: " + toSend, 3));
        }
      }
    }

    } else {
      this.gateway.send("PRIVMSG " + this.getChannelName() + " :" + toSend);
      this.addLine(this.config.nick + "> " + toSend, true);
    }
  }
  }

  protected final void saveFavorite() {
    // Appends the typed text as a new favorite as is and persists it via saveRecord(3); the alert
    // then returns to the screen that was current.
    String nick = this.inputBox.getString();
    this.config.favorites.addElement(nick);
    this.config.saveRecord(3);
    this.display.setCurrent(new Alert("Saved", "Saved", null, AlertType.INFO));
  }

  protected final void deleteFavorite() {
    // Lists every favorite in stored order; a selection is removed by index in commandAction, and
    // Cancel leads back to the input box.
    this.deleteList = new List("Delete favorites", List.IMPLICIT);

    for(int i = 0; i < this.config.favorites.size(); ++i) {
      String nick = this.config.favorites.elementAt(i).toString();
      this.deleteList.append(nick, null);
    }

    this.deleteList.addCommand(this.cancelCommand);
    this.deleteList.setCommandListener(this);
    this.display.setCurrent(this.deleteList);
  }

}
