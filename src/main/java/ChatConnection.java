/*
 * Declares the operations a chat link provides: connect and disconnect, queueing outgoing lines,
 * polling for traffic, reading received lines, and connection state.
 */
import java.io.IOException;

/**
 * Interface for the IRC connection.
 */
public interface ChatConnection {
    void connect(String server, int port) throws IOException;
    void disconnect() throws IOException;
    String readLine() throws IOException;
    void send(String data) throws IOException;
    void poll(boolean shortPoll) throws IOException;
    boolean isConnected();
    void setConnected(boolean connected);
}
