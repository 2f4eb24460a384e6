import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

public final class ServerConnection
  implements Runnable
{
  private IrcSettings settings;
  private ChatConnection transport;
  private Display display;
  private Hashtable whoisData;
  private boolean connecting;

  public ServerConnection(Display display, IrcSettings settings, ChatConnection gateway)
  {
    this.connecting = false;
    this.display = display;
    this.settings = settings;
    this.transport = gateway;
    whoisData = new Hashtable();
  }

  public final void run()
  {
    connect();
  }

  /**
   * Implements message receiving loop, sends periodic ISON requests
   * @throws IOException if connection is dropped
   */
  private void readLoop() throws IOException
  {

    // registered people for ISON check
    String[] nicksToCheck = settings.getFriends();

    long lastIsonTime = System.currentTimeMillis();

    String line = null;
    while(transport.isConnected())
    {
      // Receive messages till queue is empty
      if((line = transport.readLine()) == null
        || line.equals("ND"))
      {
        boolean forcePoll = settings.shortPoll;
        if(connecting) forcePoll = true;
        transport.poll(forcePoll);
      }
      else parseLine(line);

      // Send ISON (if required) after specific intervals
      if((nicksToCheck != null)
        && (lastIsonTime + 60000 < System.currentTimeMillis()))
      {
        String ison = "";
        for(int c = 0; c < nicksToCheck.length; c++)
        {ison = ison + nicksToCheck[c] + " ";}

        transport.send("ISON " + ison);

        nicksToCheck = settings.getFriends();
        lastIsonTime = System.currentTimeMillis();
      }
    } // end readloop

    transport.disconnect();
  }

  /**
   * Server message handler loop
   * @param line to be parsed
   * @throws IOException if server is dropped
   */
  private void parseLine(String line) throws IOException
  {
    System.err.println("PARSE> " + line);
    String tmp[] = StringUtil.split(line, " ");
    if(tmp.length < 2)
    {return;}
    String message = "";
    String command = tmp[1];
    int spaceInd = 0;
    // retriev the message partt of line
    if((spaceInd = line.indexOf(":", 2)) != -1)
    {message = line.substring(spaceInd + 1);}

    //ping request from server
    if(line.length() > 4 && line.substring(0, 4).toUpperCase().equals("PING"))
    {
      transport.send("PONG " + line.substring(5));
      coline.getServerWindow().showStatus("PING? PONG!");
    }
    else if(command.equals("NOTICE"))
    {
      String nick = "";
      boolean fromServer = false;
      // determine where the message comes from: server or user
      if(tmp[0].indexOf("!") == -1)
      {
        fromServer = true;
        nick = tmp.length > 2 ? tmp[2] : "";
      }
      else
      {nick = tmp[0].substring(1, tmp[0].indexOf("!"));}

      // 'notice' displayed on-screen
      ChatMessage msg = new ChatMessage("-" + nick + "- " + message, 5);

      Enumeration enumer = coline.windows.elements();
      if(!fromServer && message != null && message.length() > 0 && message.charAt(0) == 1)
      {
        String msgString = message.substring(1).toUpperCase();
        // CTCP: Client-to-client protocol
        if(msgString.startsWith("PING"))
        {
          if(tmp.length < 5)
          {return;}
          Long sent = (Long)coline.pingTimes.get(StringUtil.split(tmp[4], "\u0001")[0]);
          if(sent == null)
          {
            // no such ping
            return;
          }
          long seconds = (System.currentTimeMillis() - sent)/1000;
          msg = new ChatMessage("[" + nick + " PING reply]:" + seconds + " sec", 6);
          coline.getServerWindow().addMessage(msg);
        }
        else if(msgString.startsWith("VERSION"))
        {
          msg = new ChatMessage("[" + nick + " VERSION reply]:"
              + (msgString.length() > 8 ? msgString.substring(8) : ""), 6);
          coline.getServerWindow().addMessage(msg);
        }
        return;
      }

      // Show 'notice' on appropriate screens :)
      while(enumer.hasMoreElements())
      {
        ChatWindow entry = (ChatWindow)enumer.nextElement();
        //displaying user notice
        if(!fromServer && !(entry instanceof ServerWindow))
        {
          entry.addMessage(msg);
          //displaying server notice
        }else if(fromServer && entry instanceof ServerWindow)
        {
          entry.addMessage(msg);
        }
      }
    }
    else if(tmp[0].indexOf("!") != -1)
    {
      // user;client-based ops
      String nick = tmp[0].substring(1, tmp[0].indexOf("!"));
      //handling CTCP requests
      if(message != null && message.length() > 0 && message.charAt(0) == 1
        && !message.startsWith("\u0001ACTION"))
      {
        if(message.indexOf("FINGER") == 1)
        {transport.send("NOTICE " + nick + " :"
            + (char)1 +"FINGER dont FINGER me!, i am not a tool" + (char)1);}

        if(message.indexOf("VERSION") == 1)
        {transport.send("NOTICE " + nick + " :"
            + (char)1 + "VERSION Co-Line " + "1.03" +" (" + System.getProperty("microedition.platform") + " - "
            + System.getProperty("microedition.locale") + " )" +(char)1);}

        if(message.indexOf("TIME") == 1)
        {
          Calendar now = Calendar.getInstance();
          String time = now.get(Calendar.YEAR) + "." + (now.get(Calendar.MONTH) + 1) + "."+ now.get(Calendar.DAY_OF_MONTH) + " " + now.get(Calendar.HOUR_OF_DAY)
              + ":" + now.get(Calendar.MINUTE) + ":"+ now.get(Calendar.SECOND);
          transport.send("NOTICE " + nick + " :" + (char)1 + "TIME " + time + (char)1);
        }

        if(message.indexOf("PING") == 1)
        {
          String timetaken[] = StringUtil.split(message, " ");
          if(timetaken.length > 1)
          {transport.send("NOTICE " + nick + " :" + (char)1 + "PING " + StringUtil.split(timetaken[1], "\u0001")[0] + (char)1);}
        }
        return;
      }
      else if (command.equals("PRIVMSG") && tmp.length > 2)
      {
        if(!StringUtil.isChannel(tmp[2]))
        {
          //open private window with the user
          PrivateWindow pw = coline.getPrivateWindow(nick, display, settings, transport);
          //handling CTCP action
          boolean isAction = false;
          if(message.startsWith("\u0001ACTION"))
          {
            message = message.substring(7, message.length());
            isAction = true;
          }
          if(settings.privateNotice)
          {StringUtil.showNotice(nick, message, settings, display);}
          //private chat
          pw.printLine(nick, message, isAction);
        }
        else
        {
          //public chat, open channel
          String channel = tmp[2];

          ChannelScreen cs = coline.getChannel(channel, display, settings, transport);

          boolean isAction = false;
          if(message.startsWith("\u0001ACTION"))
          {
            message = message.substring(7, message.length());
            isAction = true;
          }
          cs.printLine(nick, message, isAction);

          //notify the user about the channel message
          if(settings.channelNotice)
          {StringUtil.showNotice(cs.getChannelName(),nick +"\n" + message, settings, display);}
        }
      }
      else if("NICK".equals(command))
      {
        // NICK: tries to change nickname
        message = handleNickChange(message, nick);
        // Update stored nick, to understand who 'I' am
        if(nick.toUpperCase().equals(settings.nick.toUpperCase()))
        {settings.nick = message;}
      }
      else if("QUIT".equals(command))
      {
        //Quit IRC: exits from all channels, displays notice
        Hashtable hash = coline.getChannelMap();

        Enumeration enumer = hash.elements();
        while (enumer.hasMoreElements()) {
          ChannelScreen cs = (ChannelScreen)enumer.nextElement();
          if (cs.hasNick(nick)) {
            cs.addMessage(new ChatMessage(nick + " has quit irc (" + message + ")", 4));
            cs.removeNick(nick);
          }
          cs.updateTitle();
        }
      }
      else if("JOIN".equals(command))
      {
        //JOIN: displays the user list
        String channel = message;

        ChannelScreen cs = coline.getChannel(channel, display, settings, transport);
        cs.showStatus(nick +" has joined " +channel);
        cs.addNick(nick);
        cs.updateTitle();
      }
      else if("PART".equals(command) && tmp.length > 2 && coline.getChannelMap().containsKey(tmp[2].toUpperCase()))
      {
        // Leave channel
        String channel = tmp[2];
        ChannelScreen cs = coline.getChannel(channel, display, settings, transport);
        cs.showStatus(nick+" left " +channel);
        cs.removeNick(nick);
        cs.updateTitle();
      }
      else if("KICK".equals(command) && tmp.length > 3)
      {
        // Kick users
        String channel = tmp[2];

        ChannelScreen cs = coline.getChannel(channel, display, settings, transport);

        String kickedNick = tmp[3];

        if(kickedNick.toUpperCase().equals(settings.nick.toUpperCase()))
        {
          String kickedMessage = "You have been kicked from " + channel + " of " + nick + " (" + message + ")";

          coline.getServerWindow().showStatus(kickedMessage);

          Alert al = new Alert("Kicked", kickedMessage, null, AlertType.INFO);
          al.setTimeout(3000);
          display.setCurrent(al, coline.getServerWindow().getChatCanvas());
        }
        else
        {
          String kickedMessage = kickedNick+" have been kicked from " + channel + " of " + nick + " (" + message + ")";

          cs.removeNick(kickedNick);
          cs.updateTitle();
          cs.showStatus(kickedMessage);
        }
      }
      else if("TOPIC".equals(command) && tmp.length > 2)
      {
        // change topic of the channel
        String channel = tmp[2];
        ChannelScreen cs = coline.getChannel(channel, display, settings, transport);
        cs.showStatus(nick + " changed topic to '" + message + "'");
        cs.topic = message;
      }

      else if("MODE".equals(command) && tmp.length > 3)
      {
        // Change channel modes
        String channel = tmp[2];

        ChannelScreen cs = coline.getChannel(channel, display, settings, transport);

        String argument = tmp[3];
        String args = nick+" sets mode: " + StringUtil.join(tmp, 3);

        //-o+v  : removes op mode, adds voice mode for SSS
        //+o-v  : adds op mode, removes voice mode fro SSS
        int argInd = 0;
        for(int i = 0; i<argument.length(); i++)
        {
          char c = argument.charAt(i);
          if(c != '-' && c != '+')
          {break;}

          for(int j = i+1; j<argument.length(); j++)
          {
            char ch = argument.charAt(j);
            if(ch == 'v' || ch == 'o')
            {
              argInd++;
              // update index
              i++;

              if(3 + argInd >= tmp.length)
              {break;}

              String nickName = tmp[3 + argInd];

              cs.removeNick(nickName);

              String pref = "";
              if(c == '+')
              {
                if(ch == 'o')
                {pref = "@";}
                if(ch == 'v')
                {pref = "+";}
              }

              // updates display on channel screen
              cs.addNick(pref + nickName);
            }
            else
            {break;}
          }
        }
        cs.showStatus(args);
        //display msg
        coline.getServerWindow()
          .showStatus("Mode on chan " + channel + " is: " + message);
      }
    }
    else
    {
      // "user :<Reply text>"
      int replyCode = 0;
      try
      {
        replyCode = Integer.parseInt(tmp[1]);
      }
      catch(NumberFormatException e)
      {}

      String nick = tmp.length > 3 ? tmp[3] : "";

      String userName = null;
      String hostName = null;

      switch(replyCode)
      {
        case 1: // RPL_WELCOME "Welcome to the Internet Relay Network <nick>!<user>@<host>"
          if(coline.getServerWindow().pendingNick != null)
          {
            settings.nick = coline.getServerWindow().pendingNick;
            coline.getServerWindow().pendingNick = null;
          }
          joinChannels();
          break;
        case 312: // RPL_WHOISSERVER "<nick> <server> :<server info>"
          appendWhois(nick, "Server: " +message + "\n");
          break;
        case 317: //RPL_whoisIDLE "<nick> <integer> :seconds idle"
          if(tmp.length > 4)
          {appendWhois(nick,"Idle: " +tmp[4] + "seconds\n");}
          break;
        case 311: //RPL_WhoisUSER	"<nick> <user> <host> * :<real name>"
          if(tmp.length < 6)
          {break;}
          nick = tmp[3];
          userName = tmp[4];
          hostName = tmp[5];

          String info = "Nick: " + nick+"\n";
          info = info + "Name: " + message + "\n";
          info = info + "Address: " + userName + "@" + hostName + "\n";

          appendWhois(nick, info);
          break;
        case 319: // RPL_WhoisCHANNELS "<nick> :*( ( "@" / "+" ) <channel> " " )"
          appendWhois(nick, "Channels: " + message + "\n");
          break;
        case 318: // RPL_ENDofWhoIS "<nick> :End of /WHOIS list"
          // display info in alert

          String data = (String)whoisData.remove(nick);

          Alert a = new Alert("Whois", data, null, AlertType.INFO);
          a.setTimeout (Alert.FOREVER);
          display.setCurrent(a);
          break;
        case 332: // RPL_TOPIC "<channel> :<topic>"
        case 322: // RPL_LIST "<channel> <# visible> :<topic>", only for an open channel
          if(tmp.length < 4)
          {break;}
          String chan = tmp[3];
          if(replyCode == 322 && !coline.getChannelMap().containsKey(chan.toUpperCase()))
          {break;}
          ChannelScreen cs = coline.getChannel(chan, display, settings, transport);
          String topic = message;
          cs.topic = topic;

          cs.showStatus("Topic is '" + topic + "'");
          return;
        case 303: // RPL_ISON "<nickname> *{"+" <nickname> *}"
          String nicksRaw = message;

          Vector nicksFound = new Vector();

          boolean nickFound;

          if(!StringUtil.isEmpty(nicksRaw))
          {
            String nicks[] = StringUtil.split(nicksRaw, " ");
            for(int c = 0; c < nicks.length; c++)
            {
              nicksFound.addElement(nicks[c]);

              nickFound = false;
              for(int sc = 0; sc < coline.onlineFriends.size(); sc++)
              {
                if(!nicks[c].toUpperCase().equals(((String)coline.onlineFriends.elementAt(sc)).toUpperCase()))
                  continue;

                nickFound = true;
                break;
              }

              if(nickFound)
              {continue;}

              // new client, display
              PrivateWindow pw = coline.getPrivateWindow(nicks[c], display, settings, transport);
              if(settings.friendNotice)
              {StringUtil.showNotice("Friend", nicks[c] + " is online!", settings, display);}
              pw.addMessage(new ChatMessage(nicks[c] + " is online!", 3));
            }
          }

          // see if all nicks are found?
          for(int c = 0; c < coline.onlineFriends.size(); c++)
          {
            nickFound = false;
            for(int a1 = 0; a1 < nicksFound.size(); a1++)
            {
              String nk = (String)nicksFound.elementAt(a1);
              if(!nk.toUpperCase().equals(((String)coline.onlineFriends.elementAt(c)).toUpperCase()))
              {continue;}
              nickFound = true;
              break;
            }

            if(nickFound)
            {continue;}

            // friend went offline, notify
            String currentNick = (String)coline.onlineFriends.elementAt(c);
            currentNick = StringUtil.stripHash(currentNick);
            PrivateWindow pw = (PrivateWindow)coline.privateWindows.get(currentNick.toUpperCase());
            if(settings.friendNotice)
            {StringUtil.showNotice("Friend", currentNick + " is offline!", settings, display);}
            ChatMessage msg = new ChatMessage(currentNick + " is offline!", 3);
            if(pw != null)
            {pw.addMessage(msg);}
            coline.getServerWindow().addMessage(msg);
          }

          //store the updated list
          coline.onlineFriends = nicksFound;
          break;
        case 353: // RPL_NAMREPLY "( "=" / "*" / "@" ) <channel> :[ "@" / "+" ] <nick> *( " " [ "@" / "+" ] <nick> )"
          if(tmp.length < 5)
          {break;}
          String chann = tmp[4];

          ChannelScreen cs2 = coline.getChannel(chann, display, settings, transport);

          if(!cs2.receivingNames)
          {
            cs2.nicks.removeAllElements();
            cs2.receivingNames = true;
          }

          String nicksL[] = StringUtil.split(message, " ");

          for(int c = 0; c < nicksL.length; c++)
          {cs2.addNick(nicksL[c]);}

          break;
        case 366: // RPL_ENDOFNAMES "<channel> :End of /NAMES list"
          if(tmp.length < 4)
          {break;}
          chann = tmp[3];

          cs2 = coline.getChannel(chann, display, settings, transport);

          cs2.receivingNames = false;

          // show the nick list when everything is done
          String list = "";

          Enumeration nickList = cs2.nicks.elements();

          if(cs2.nicks.size() > 10)
          {
            list = "Its " + cs2.nicks.size() + " persons in this channel.";
          }
          else
          {
            while(nickList.hasMoreElements())
            {
              list = list +(String)nickList.nextElement();
              if(nickList.hasMoreElements())
              {list = list + ", ";}
            }

            list = "Nicks in channel: " +  list;
          }

          cs2.showStatus(list);
          cs2.updateTitle();
          break;
        case 433: // ERR_NICKNAMEINUSE "<nick> :Nickname is already in use"
          ServerWindow chat = coline.getServerWindow();
          chat.commandAction(chat.changeNickCommand, null);
          break;
        case 401:
          Alert al = new Alert(nick, "No such nick " + nick, null, AlertType.WARNING);
          al.setTimeout(Alert.FOREVER);
          display.setCurrent(al);
          break;
      }

      if(!StringUtil.isEmpty(message))
      {coline.getServerWindow().addLine(message, false);}
    }
  }

  /**
   * Generates login credentials using the user data.
   */
  protected static String buildLogin(IrcSettings settings)
  {
    String login = "";
    if(!StringUtil.isEmpty(settings.password))
    {login = login + "PASS " + settings.password + "\n";}

    login = login + "NICK " + settings.nick + "\n";

    login = login + "USER "
      + settings.nick + " Wireless Wireless :"
      + settings.userName;

    return login;
  }

  /**
   * Connect to the server and move on to the message processing loop
   */
  private void connect()
  {
    try
    {
      connecting = true;

      String serverName = settings.server;
      int port = settings.port;

      coline.getServerWindow().showStatus("Connecting to " + serverName + " via port " + port);

      // Connect the gateway object with this server
      transport.connect(serverName, port);

      if((!settings.gatewayLogin) || (settings.connectionType != 1))
      {
        String line = buildLogin(settings);
        // login
        transport.send(line);
      }

      readLoop();
    }
    catch (ConnectionNotFoundException e) {
      coline.getServerWindow().showStatus("Your device does not support sockets!, reconnecting with http connection");
      settings.connectionType = 1;
      settings.saveRecord(2);
      transport = new HttpGateway(this.settings, this.display);
      coline.getServerWindow().gateway = transport;
      connect();
    } catch (IOException e) {
      coline.showError(e, display, coline.mainScreen);

      coline.onConnectionLost();
    }
  }

  /**
   * Once connected to server, establish channel connectivity
   * @throws IOException
   */
  private void joinChannels() throws IOException
  {
    if((!settings.gatewayLogin) || (settings.connectionType != 1))
    {
      coline.getServerWindow().showStatus("Connected to server...");
      String[] myChannels = settings.getChannels();

      if(myChannels != null)
      {
        for(int sm = 0; sm < myChannels.length; sm++)
        {
          if(!StringUtil.isChannel(myChannels[sm]))
          {myChannels[sm] = "#" + myChannels[sm];}

          transport.send("JOIN " + myChannels[sm]);
        }
      }

      if(!StringUtil.isEmpty(settings.connectCommands)) {
        String[] nk = StringUtil.split(settings.connectCommands, ";");
        for(int sm = 0; sm < nk.length; sm++) {
          transport.send(nk[sm]);
        }
      }

      if(!StringUtil.isEmpty(settings.friends))
      {transport.send("ISON " + settings.friends.replace(',', ' '));}
    }

    connecting = false;
  }

  /**
   * Registers/ gets whois information
   * @param nick
   * @param info information to append
   */
  private void appendWhois(String nick,String info)
  {
    String existingInfo = (String)whoisData.get(nick);
    if(existingInfo != null)
    {info = existingInfo + info;}
    whoisData.put(nick, info);
  }

  /**
   * Change nick name
   * @param iNewNick new nick
   * @param iOldNick old nick
   * @return the new nick
   */
  private String handleNickChange(String iNewNick, String iOldNick)
  {
    String message = iOldNick + " is now known as " + iNewNick;
    Enumeration channels = coline.getChannelMap().elements();

    while(channels.hasMoreElements())
    {
      ChannelScreen cs = (ChannelScreen)channels.nextElement();
      if(cs.hasNick(iOldNick))
      {
        cs.showStatus(message);
        cs.removeNick(iOldNick);
        cs.addNick(iNewNick);
        cs.updateTitle();
      }
    }

    iOldNick = iOldNick.toUpperCase();

    // move the private view to the new nick
    PrivateWindow pw = (PrivateWindow)coline.privateWindows.get(iOldNick);
    if(pw != null)
    {
      coline.privateWindows.remove(iOldNick);
      coline.privateWindows.put(iNewNick.toUpperCase(), pw);
    }

    return iNewNick;
  }
}
