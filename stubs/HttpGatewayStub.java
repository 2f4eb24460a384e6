/*
 * A small working replacement for the HTTP gateway that HttpGateway talks to (the real one can't
 * be had). It bridges each HTTP session to a real IRC server over a socket:
 *   GET  ?command=CONNECT&data=host:port&uid=...        opens the IRC socket; answers the session id
 *   GET  ?command=FC&l=..&s=..&j=..&f=..&data=host:port  the same, and the gateway logs in itself:
 *        it sends the login lines l, and on the welcome (001) joins the channels j, sends the
 *        ';'-separated commands s and an ISON for the friends f
 *   POST SR\r\n<session>\r\n<lines>                      sends the lines; answers the lines received
 *   GET  ?command=DISCONNECT&sessionid=<session>         closes that IRC connection
 * Errors (unknown session, unreachable IRC server) are answered "$ERROR$" and the message.
 * It listens on 127.0.0.1 only. Start: java stubs/HttpGatewayStub.java PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class HttpGatewayStub {
    static final Map<String, Session> sessions = new ConcurrentHashMap<>();

    static class Session {
        final Socket socket;
        final List<String> received = new ArrayList<>();
        String[] channels, commands;
        String friends;
        volatile boolean open = true;

        Session(String hostPort) throws IOException {
            int colon = hostPort.lastIndexOf(':');
            socket = new Socket(hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1)));
            Thread reader = new Thread(this::read);
            reader.setDaemon(true);
            reader.start();
        }

        void read() {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                for (String line; (line = in.readLine()) != null; ) {
                    synchronized (received) { received.add(line); }
                    String[] w = line.split(" ");
                    if (w.length > 1 && w[1].equals("001") && channels != null) loggedIn();
                }
            } catch (IOException e) {
                // the connection is gone; the next request is told so
            }
            open = false;
        }

        /** What the client's joinChannels does when it logs in itself. */
        void loggedIn() throws IOException {
            for (String c : channels) if (!c.isEmpty()) send("JOIN " + (c.startsWith("#") || c.startsWith("&") ? c : "#" + c));
            for (String c : commands) if (!c.isEmpty()) send(c);
            if (!friends.isEmpty()) send("ISON " + friends.replace(',', ' '));
        }

        synchronized void send(String line) throws IOException {
            socket.getOutputStream().write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            socket.getOutputStream().flush();
        }

        String takeReceived() {
            StringBuilder sb = new StringBuilder();
            synchronized (received) {
                for (String l : received) sb.append(l).append('\n');
                received.clear();
            }
            return sb.toString();
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", HttpGatewayStub::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("HTTP gateway on http://127.0.0.1:" + args[0] + "/");
    }

    static void handle(HttpExchange ex) throws IOException {
        String answer;
        try {
            answer = "POST".equals(ex.getRequestMethod()) ? post(ex) : get(query(ex.getRequestURI().getRawQuery()));
        } catch (Exception e) {
            answer = "$ERROR$\n" + e;
        }
        byte[] body = answer.getBytes(StandardCharsets.ISO_8859_1);
        ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
        ex.close();
    }

    static String get(Map<String, String> q) throws IOException {
        String command = q.getOrDefault("command", "");
        if (command.equals("DISCONNECT")) {
            Session s = sessions.remove(q.getOrDefault("sessionid", ""));
            if (s != null) s.socket.close();
            return "";
        }
        if (!command.equals("CONNECT") && !command.equals("FC")) return "$ERROR$\nUnknown command " + command;
        Session s = new Session(q.getOrDefault("data", ""));
        String id = Long.toHexString(new Random().nextLong() & Long.MAX_VALUE);
        sessions.put(id, s);
        if (command.equals("FC")) {
            s.channels = q.getOrDefault("j", "").split(",");
            s.commands = q.getOrDefault("s", "").split(";");
            s.friends = q.getOrDefault("f", "");
            for (String l : q.getOrDefault("l", "").split("\n")) s.send(l);
        }
        return id + "\n";
    }

    static String post(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String[] parts = body.split("\r\n", 3);
        Session s = parts.length > 1 ? sessions.get(parts[1].trim()) : null;
        if (s == null) return "$ERROR$\nUnknown session";
        if (!s.open) return "$ERROR$\nThe IRC connection is closed";
        if (parts.length > 2) for (String l : parts[2].split("\n")) if (!l.trim().isEmpty()) s.send(l.trim());
        return s.takeReceived();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }
}
