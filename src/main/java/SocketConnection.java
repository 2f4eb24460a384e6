/*
 * Carries IRC lines over a plain socket. send only queues a line; poll, called repeatedly after
 * connect has opened the streams, reads the waiting bytes, splits them into lines for readLine to
 * pop, and writes at most one queued line. The two vectors and the carried-over byte fragment are
 * the state kept between calls.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Display;

public final class SocketConnection implements ChatConnection {
    private DataOutputStream output;
    private DataInputStream input;
    private StreamConnection connection;
    private boolean connected = false;
    
    public Vector outgoing;
    public Vector incoming;
    private IrcSettings settings;
    /**
     * Bytes after the last line terminator of a read, put in front of the next read so a line
     * split across reads is rebuilt.
     */
    private byte[] pendingBytes;

    public SocketConnection(IrcSettings settings, Display d) {
        this.settings = settings;
        this.outgoing = new Vector();
        this.incoming = new Vector();
        pendingBytes = null;
    }

    public final boolean isConnected() {
	return connected;
    } /*--- end isConnected() ---*/

    public final void setConnected(boolean connected) {
	this.connected = connected;
    } /*--- end setConnected() ---*/

    /**
     * Läser in tillgänglig data som rader och skickar ett köat meddelande.
     */
    public final void poll(boolean shortPoll) throws IOException {
        int available;
        if ((available = input.available()) > 0) {
            int offset;
            offset = (pendingBytes == null) ? 0 : pendingBytes.length;
            // The kept fragment goes first and the new bytes after it, so line order is preserved.
            byte[] sizeBytes = new byte[offset + available];
            if (pendingBytes != null) {
                System.arraycopy(pendingBytes,0,sizeBytes,0,pendingBytes.length);
            }
            input.readFully(sizeBytes, offset, available);
            int startIdx = 0;
            for (int i = 0; i < sizeBytes.length; i++) {
                // Either CR or LF ends a line, and the next segment starts at the terminator
                // itself, which trim then removes. For example, with "AB\r\nC", "AB" is queued,
                // the segment "\r" trims to empty and is dropped, and "\nC" is kept in
                // pendingBytes.
                if ((sizeBytes[i] == 13) || (sizeBytes[i] == 10)) {
                    String line;
                    // A segment that decodes to null or to blank text is not queued.
                    if ((line = CharsetUtil.decode(sizeBytes,startIdx,(i - startIdx),settings.encoding)) != null) {
                        line = line.trim();
                        if (!line.equals("")) {
                            incoming.addElement(line);
                        }
                    }
                    startIdx = i;
                }
            }
            if (startIdx != sizeBytes.length) {
                pendingBytes = new byte[sizeBytes.length - startIdx];
                System.arraycopy(sizeBytes,startIdx,pendingBytes,0,pendingBytes.length);
            }
        }
        // Only the head of the queue is sent per call, with CRLF appended and encoded in the
        // configured charset.
        if (!this.outgoing.isEmpty()) {
            String toSend = (String)StringUtil.popFirst(this.outgoing);
            String send = toSend + "\r\n";
            this.output.write(CharsetUtil.encode(send, settings.encoding));
            this.output.flush();
        }
        // The 100 ms sleep happens only when no input was waiting, so an idle link does not spin.
        if (available < 1) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ie) {
            }
        }

    } /*--- end poll() ----*/

    public final void connect(String server, int port) throws IOException, ConnectionNotFoundException {
        // The streams are opened before connected is set.
        connection = (StreamConnection)Connector.open("socket://" + server + ":" + port, Connector.READ_WRITE);
        output = connection.openDataOutputStream();
        input = connection.openDataInputStream();
	connected = true;
    } /*--- end connect() ---*/

    /**
     * Kopplar ner anslutningen och stänger alla streams.
     */
    public final void disconnect() throws IOException {
        // QUIT is appended to the queue, and each poll sends only the head, so the queue is drained.
        // The streams and the connection are closed each on its own, even when the link broke.
        send("Quit :");
	try {
	    while (!outgoing.isEmpty()) poll(false);
	} finally {
	    try { output.close(); } catch (Exception e) { }
	    try { input.close(); } catch (Exception e) { }
	    try { connection.close(); } catch (Exception e) { }
	}
    } /*--- end disconnect() ---*/

    /**
     * Returnerar nästa mottagna rad, eller <code>null</code> om ingen finns.
     */
    public final String readLine() throws IOException {
	// Returns lines in arrival order, or null at once when none are queued.
	if (!incoming.isEmpty()) {
	    return (String)StringUtil.popFirst(incoming);
	}
	return null;
    } /*--- end readLine() ---*/

    /**
     * Only queues the line; nothing reaches the network until poll runs. A null line is ignored.
     */
    public synchronized final void send(String data) throws IOException {
        if (data == null) return;

        this.outgoing.addElement(data);
    } /*--- end send() ---*/

}
