/*
 * Carries IRC lines over HTTP instead of a socket. connect tries each comma-separated gateway URL
 * with a GET and keeps the first that answers, along with the session id from the first line of
 * its reply. send queues lines in outgoingLines; poll waits, then POSTs the whole queue with the
 * session id and puts each reply line into incomingLines, which readLine drains. gatewayUrl and
 * sessionCookie are set by connect and used by poll and disconnect, so connect must succeed first.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;

public final class HttpGateway implements ChatConnection {
  public Vector incomingLines;
  public Vector outgoingLines;
  private IrcSettings config;
  /**
   * Consecutive failed polls; any successful poll resets it.
   */
  private int failureCount = 0;
  private String gatewayUrl = null;
  private boolean connected = false;
  private String sessionCookie = null;

  public HttpGateway(IrcSettings config, Display display) {
    this.config = config;
    this.incomingLines = new Vector();
    this.outgoingLines = new Vector();
  }

  /**
   * Tries the gateways in listed order. With "a,b", a failure on a posts a status line and moves
   * to b with a "Trying" line; a failure on b, the last, is rethrown, wrapped in a new IOException
   * unless it already is one. The first success records its URL and returns.
   */
  public final synchronized void connect(String server, int port)
    throws IOException, GatewayException
  {
        String[] gws = StringUtil.split(config.gatewayUrl, ",");
    int i = 0;

        while(i < gws.length) {
            try {
              if(i > 0) {
                coline.getServerWindow().showStatus("Trying to connect with gateway " + gws[i]);
              }

              openConnection(gws[i], server, port);
              gatewayUrl = gws[i];
              return;
            } catch(Exception ex) {
              connected = false;
              if(i < gws.length - 1) {
                coline.getServerWindow().showStatus("Could not connect to gateway " + gws[i] + " (" + ex.toString() + ")");
                ++i;
                continue;
              }

              if(ex instanceof IOException) {
                throw (IOException)ex;
              }

              throw new IOException(ex + "(" + ex.toString() + ")");
            }
        }
      }
  private synchronized void openConnection(String gw, String server, int port) throws IOException, GatewayException {
      HttpConnection c = null;
      DataInputStream dis = null;

      try {
        // Set before the request is made; connect clears it again when the gateway fails.
        connected = true;
        String version = "1.03";
        // For server "host" and port 6667 the data parameter is "host:6667", URL-encoded.
        String str = server + ":" + port;
        String command;
        // With gatewayLogin the gateway gets the login line, connect commands, channel and friends
        // in one FC request; otherwise a plain CONNECT.
        if(config.gatewayLogin) {
          command = "FC&l=" + StringUtil.urlEncode(ServerConnection.buildLogin(config)) + "&s=" + StringUtil.urlEncode(config.connectCommands) + "&j=" + StringUtil.urlEncode(config.channel) + "&f=" + StringUtil.urlEncode(config.friends);
        } else {
          command = "CONNECT";
        }
        String url = gw + "?version=" + version + "&command=" + command + "&data=" + StringUtil.urlEncode(str) + "&uid=" + config.sessionId;
        c = (HttpConnection)Connector.open(url, Connector.READ_WRITE);
        prepareGet(c);

        // Anything but HTTP 200 fails this gateway, so connect can try the next one.
        if(c.getResponseCode() != HttpConnection.HTTP_OK) {
          throw new GatewayException("Could not connect to gateway (HTTP errorcode " + c.getResponseCode() + ")");
        } else {
          dis = c.openDataInputStream();
          this.readResponse(dis);

          // the first line of the response is the session id
          this.sessionCookie = (String)this.incomingLines.firstElement();
          this.incomingLines.removeElementAt(0);
        }
      } catch (IOException ex) {
        // IOExceptions are rethrown with a prefix; the stream and connection are closed either
        // way.
        throw new IOException("Could not connect: " + ex.toString());
      } finally {
        if (dis != null) {
          dis.close();
        }

        if (c != null) {
          c.close();
        }

      }

  }

  /**
   * Sends a DISCONNECT GET for the session to the gateway chosen by connect. Only the input stream
   * is opened so the request goes out; the reply is not read, and an IOException is printed rather
   * than thrown.
   */
  public final void disconnect() throws IOException {
    HttpConnection c = null;
    DataInputStream dis = null;

    try {
    String str = "DISCONNECT";
      c = (HttpConnection)Connector.open(gatewayUrl + "?command=" + str + "&sessionid=" + StringUtil.urlEncode(sessionCookie), Connector.READ);
    prepareGet(c);

    if(this.sessionCookie != null)
      c.setRequestProperty("Cookie", "JSESSIONID=" + this.sessionCookie.trim());
    dis = c.openDataInputStream();
  }catch (IOException e) {
     System.err.println(e);
   } finally {
    if (dis != null) {
      dis.close();
    }
    if (c != null) {
      c.close();
   }
  }

  }

  public final boolean isConnected() {
    return connected;
  }

  public final void setConnected(boolean connected) {
    this.connected = connected;
  }

  // Returns the next received line, or null if none is queued
  public final String readLine() throws IOException {
    if (!incomingLines.isEmpty()) {
      return (String) StringUtil.popFirst(incomingLines);
    }
    return null;
  }

  /**
   * Waits pingInterval seconds in one-second steps before each request, or a flat five seconds
   * after a failed one. The wait returns with no request if the connection is marked closed, and
   * ends early for a short poll once the first queued line does not start with ISON.
   */
  public final synchronized void poll(boolean shortPoll) throws IOException, GatewayException {
      HttpConnection c = null;
      String str = "";
      DataInputStream dis = null;
      OutputStream out = null;

      int sleepCycles = 0;

    sleepCycles = config.pingInterval;
    /* Time to sleep */
    if(failureCount <= 0) {
      for(;;) {
        if(!(sleepCycles-- > 0))
          break;
        if(!connected)
          return;
        if(!outgoingLines.isEmpty() && shortPoll && !((String)this.outgoingLines.firstElement()).startsWith("ISON"))
          break;
        try {
          Thread.sleep(1000L);
        } catch (InterruptedException ex) {
        }
      }
    } else {
      try {
        Thread.sleep(5000L);
      } catch (InterruptedException ex) {
      }
    }

    try {

      // Compile sendlines and poll requests
      for (int i = 0, n = outgoingLines.size(); i < n; i++) {
        // n is fixed before draining and each line is taken from the front and ended with a
        // newline, so the queue "JOIN #a", "PRIVMSG #a :hi" becomes "JOIN #a\nPRIVMSG #a :hi\n".
        String line = (String) StringUtil.popFirst(outgoingLines);
        str += line;
        str += "\n";
      }
      c = (HttpConnection) Connector.open(gatewayUrl, Connector.READ_WRITE);
      c.setRequestMethod(HttpConnection.POST);
      c.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
      c.setRequestProperty("Connection", "close");
      if(this.sessionCookie != null)
        c.setRequestProperty("Cookie", "JSESSIONID=" + this.sessionCookie.trim());
      // The body starts with SR and the session id on CRLF-ended lines before the queued lines,
      // and the whole is encoded with config.encoding.
      String header = "SR\r\n" + this.sessionCookie + "\r\n";
      String request = header + str;
      out = c.openOutputStream();
      byte[] postData = CharsetUtil.encode(request, config.encoding);
      out.write(postData);
      dis = c.openDataInputStream();
      this.readResponse(dis);
      failureCount = 0;
    } catch (IOException ex) {
      // Re-queue the unsent lines; give up after five consecutive failures
      if(str.length() > 0)
        outgoingLines.insertElementAt(str.substring(0, str.length() - 1), 0);

      // The drained lines are re-queued in front as one joined element, without the last line
      // end that the next poll adds again. The fifth consecutive failure throws, and any
      // success resets the count.
      ++failureCount;
      if(failureCount == 5)
        throw new IOException("Could not connect to HTTP gateway!");

    } finally {

      try {
        if(dis != null) {
          dis.close();
        }
        if (out != null) {
          out.close();
        }
        if (c != null) {
          c.close();
        }
      } catch (Exception ex) {
      }
    }
  }

  /**
   * Splits the reply into lines at each \r or \n, decodes each with config.encoding and queues it
   * trimmed, skipping blank ones. Bytes after the last line end are not queued.
   */
  private void readResponse(DataInputStream dis) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    int i = 0;
    while((i = dis.read()) != -1) {
      if(i == '\n' || i == '\r') {
        String str = CharsetUtil.decode(b.toByteArray(), 0, b.size(), config.encoding);
        if(str != null && !(str = str.trim()).equals("")) {
          if(str.equals("$ERROR$")) {
            // the rest of the response is the error message
            StringBuffer errorMsg = new StringBuffer();
            // The error text is read byte by byte as chars, without config.encoding.
            while((i = dis.read()) != -1) {
              errorMsg.append((char)i);
            }
            throw new GatewayException(errorMsg.toString());
          }
          this.incomingLines.addElement(str);
          b.reset();
        }
      } else {
        b.write(i);
      }
    }
  }

  public final void send(String line) throws IOException {
    // Null or blank lines are dropped instead of queued.
    if (line != null && !line.trim().equals("")) {
      outgoingLines.addElement(line);
    }
  }

  /**
   * Shared setup for the connect and disconnect GETs; poll sets the same headers itself for its
   * POST.
   */
  private static void prepareGet(HttpConnection c) throws IOException {
    c.setRequestMethod(HttpConnection.GET);
    c.setRequestProperty("User-Agent",
      "Profile/MIDP-1.0 Configuration/CLDC-1.0");
    c.setRequestProperty("Connection", "close");
  }

}
