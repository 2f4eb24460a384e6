/*
 * Plays the IRC server for the tests on a loopback port the system picks, which the client reaches
 * through port(). A daemon thread accepts a single client and appends each UTF-8 line it sends to
 * a thread-safe list until the stream ends or fails, then sets ended. send waits for that
 * connection before writing a CRLF-terminated line, and expect polls the list for a prefix. close
 * shuts the accepted socket, if any, and the listener.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Plays the IRC server on 127.0.0.1: records every line the client sends and sends lines back. */
class IrcServerPeer implements AutoCloseable {
    final ServerSocket listener;
    /**
     * A copy-on-write list lets expect iterate while the reader thread appends, with no
     * ConcurrentModificationException.
     */
    final List<String> received = new CopyOnWriteArrayList<>();
    volatile Socket socket;
    volatile boolean ended;

    IrcServerPeer() throws Exception {
        listener = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            try {
                socket = listener.accept();
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                for (String line; (line = in.readLine()) != null; ) received.add(line);
            } catch (Exception ignored) {
            }
            ended = true;
        });
        t.setDaemon(true);
        t.start();
    }

    int port() {
        return listener.getLocalPort();
    }

    void send(String line) throws Exception {
        // Without this wait, a send before the client connects would dereference a null socket.
        ColineTestCase.waitFor("a client connection", () -> socket != null);
        OutputStream out = socket.getOutputStream();
        out.write((line + "\r\n").getBytes("UTF-8"));
        out.flush();
    }

    /** Waits for a line from the client that starts with the prefix, and returns it. */
    String expect(String prefix) {
        // The one-element array lets the lambda hand the match back, since it cannot assign a
        // local variable.
        String[] found = new String[1];
        ColineTestCase.waitFor("a line " + prefix + " in " + received, () -> {
            // Returns the earliest matching line ever received, so a prefix seen before matches
            // again unless the list is cleared.
            for (String l : received) if (l.startsWith(prefix)) { found[0] = l; return true; }
            return false;
        });
        return found[0];
    }

    public void close() throws Exception {
        if (socket != null) socket.close();
        listener.close();
    }
}
