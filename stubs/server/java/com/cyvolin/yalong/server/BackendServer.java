package com.cyvolin.yalong.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backend replacement: a small HTTP/1.1 server on 127.0.0.1:8090 that answers the paths the
 * app calls from its own state (ShopState). The app reaches it as http://www.app.example:8090
 * through the test JVM's proxy setting (http.proxyHost=127.0.0.1, http.proxyPort=8090), so
 * request targets arrive in absolute form. It reads requests itself on a plain ServerSocket
 * because the app sends raw UTF-8 bytes and spaces in its URLs, which stricter servers refuse.
 *
 * Every JSON answer is HTTP 200 with an integer "result" (0 = success); an unknown path answers
 * result 404 and a handler failure result 500, both logged. GET /img/<name> serves the
 * placeholder images in backend/img/; routes added with onFile answer bytes (downloads, uploaded
 * images). Handlers run one at a time.
 */
public final class BackendServer {
    public static final String HOST = "127.0.0.1";
    /** 8090, or -Dbackend.port (the test JVM points http.proxyPort at the same port). */
    public static final int PORT = Integer.getInteger("backend.port", 8090);
    /** The app's base URL, as the data files name the server's own images. */
    public static final String BASE_URL = "http://www.app.example:8090";

    /** Adds keys to the /user/data answer (order counts, message count, ...) of its part. */
    public interface UserDataFiller {
        void fill(ShopState state, User user, JSONObject data) throws Exception;
    }

    /** Answers a path with bytes (a download, an uploaded image) instead of JSON; see onFile. */
    public interface FileHandler {
        /** The file for req, or null to answer 404. */
        FileAnswer handle(Request req) throws Exception;
    }

    /** A file answer: its content type and bytes. */
    public static final class FileAnswer {
        final String type;
        final byte[] data;

        public FileAnswer(String type, byte[] data) {
            this.type = type;
            this.data = data;
        }
    }

    private static BackendServer instance;

    private final List<Route> routes = new ArrayList<Route>();
    private final List<UserDataFiller> userDataFillers = new ArrayList<UserDataFiller>();
    private ShopState state;
    private ServerSocket serverSocket;

    private BackendServer() {
        state = loadState();
        SystemApi.register(this);
        AccountApi.register(this);
        BrowseApi.register(this);
        HomeApi.register(this);
        CartApi.register(this);
        LuckApi.register(this);
        UserCentreApi.register(this);
        ShareApi.register(this);
        ProfileApi.register(this);
        CartScreenApi.register(this);
        OrderApi.register(this);
        PickupApi.register(this);
        PayApi.register(this);
        ProductApi.register(this);
    }

    /** Starts the server once per class loader (JVM) and returns it; later calls return it too. */
    public static synchronized BackendServer start() {
        if (instance == null) {
            BackendServer s = new BackendServer();
            s.listen();
            instance = s;
        }
        return instance;
    }

    /** The running server, or null before start(). */
    public static synchronized BackendServer get() {
        return instance;
    }

    /** Reloads the starting state from the data files: every test can begin the same. */
    public synchronized void reset() {
        state = loadState();
    }

    /** The current state; hold the server's lock (synchronized on it) while changing it from a test. */
    public synchronized ShopState state() {
        return state;
    }

    /** The SMS code last sent to phone for type (login, register, resetpw, bind) and not used yet. */
    public synchronized String lastCode(String phone, String type) {
        return state.lastCode(phone, type);
    }

    /**
     * Routes method + pathPattern to h. A pattern segment written {name} matches any one segment,
     * read with Request.pathVar(name); patterns without such segments win over those with them.
     */
    public synchronized void on(String method, String pathPattern, Handler h) {
        routes.add(new Route(method, pathPattern, h, null));
    }

    /** Routes method + pathPattern to h, whose answer is sent as a file (HTTP 404 when it gives null). */
    public synchronized void onFile(String method, String pathPattern, FileHandler h) {
        routes.add(new Route(method, pathPattern, null, h));
    }

    /** Registers a part's contribution to /user/data. */
    public synchronized void onUserData(UserDataFiller filler) {
        userDataFillers.add(filler);
    }

    synchronized void fillUserData(User user, JSONObject data) throws Exception {
        for (UserDataFiller f : userDataFillers) {
            f.fill(state, user, data);
        }
    }

    /** {"result":0}. */
    public static JSONObject ok() {
        return result(0);
    }

    public static JSONObject result(int code) {
        try {
            return new JSONObject().put("result", code);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static JSONObject result(int code, String msg) {
        try {
            return result(code).put("msg", msg);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes one line to the test log. */
    public static void log(String line) {
        System.out.println("[backend] " + line);
    }

    private static ShopState loadState() {
        try {
            return new ShopState();
        } catch (Exception e) {
            throw new IllegalStateException("cannot load the backend data files", e);
        }
    }

    // ---- HTTP ------------------------------------------------------------------------------

    private void listen() {
        try {
            serverSocket = new ServerSocket();
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(InetAddress.getByName(HOST), PORT), 50);
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen on " + HOST + ":" + PORT, e);
        }
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    final Socket socket;
                    try {
                        socket = serverSocket.accept();
                    } catch (IOException e) {
                        log("accept failed: " + e);
                        return;
                    }
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            serve(socket);
                        }
                    }, "backend-connection");
                    t.setDaemon(true);
                    t.start();
                }
            }
        }, "backend-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        log("listening on " + HOST + ":" + PORT);
    }

    private void serve(Socket socket) {
        try {
            socket.setSoTimeout(20000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String requestLine = readLine(in);
            if (requestLine == null || requestLine.isEmpty()) {
                return;
            }
            long contentLength = 0;
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                    try {
                        contentLength = Long.parseLong(line.substring(colon + 1).trim());
                    } catch (NumberFormatException e) {
                        contentLength = 0;
                    }
                }
            }
            // Most requests have no body; an uploaded image comes as one (Request.body).
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            for (long n = 0; n < contentLength; n++) {
                int b = in.read();
                if (b < 0) {
                    break;
                }
                received.write(b);
            }
            byte[] requestBody = received.toByteArray();
            int space = requestLine.indexOf(' ');
            if (space < 0) {
                return;
            }
            String method = requestLine.substring(0, space);
            int version = requestLine.lastIndexOf(" HTTP/");
            String target = version > space ? requestLine.substring(space + 1, version) : requestLine.substring(space + 1);
            target = originForm(target);

            OutputStream out = socket.getOutputStream();
            FileAnswer file;
            if (method.equals("GET") && target.startsWith("/img/")) {
                serveImage(target.substring("/img/".length()), out);
            } else if ((file = fileAnswer(method, target, requestBody)) != null) {
                if (file.data == null) {
                    byte[] body = "not found".getBytes(StandardCharsets.UTF_8);
                    writeHead(out, "404 Not Found", "text/plain; charset=utf-8", body.length);
                    out.write(body);
                } else {
                    writeHead(out, "200 OK", file.type, file.data.length);
                    out.write(file.data);
                }
            } else {
                byte[] body = answer(method, target, requestBody).getBytes(StandardCharsets.UTF_8);
                writeHead(out, "200 OK", "application/json; charset=utf-8", body.length);
                out.write(body);
            }
            out.flush();
        } catch (IOException e) {
            log("connection failed: " + e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
    }

    /** Cuts an absolute target (http://host:port/path?query), as sent through a proxy, to /path?query. */
    private static String originForm(String target) {
        int scheme = target.indexOf("://");
        if (scheme > 0 && target.substring(0, scheme).matches("[A-Za-z][A-Za-z0-9+.-]*")) {
            int slash = target.indexOf('/', scheme + 3);
            int query = target.indexOf('?', scheme + 3);
            if (slash < 0 || (query >= 0 && query < slash)) {
                return query < 0 ? "/" : "/" + target.substring(query);
            }
            return target.substring(slash);
        }
        return target;
    }

    /** The answer of a file route for this request (data null: 404), or null when none matches. */
    private synchronized FileAnswer fileAnswer(String method, String target, byte[] body) {
        Request req = new Request(method, target, body);
        Map<String, String> vars = new HashMap<String, String>();
        Route route = find(method, req.path(), vars);
        if (route == null || route.file == null) {
            return null;
        }
        req.bind(vars, state);
        try {
            FileAnswer file = route.file.handle(req);
            return file != null ? file : new FileAnswer(null, null);
        } catch (Exception e) {
            log("file handler failed for " + method + " " + target + ": " + e);
            return new FileAnswer(null, null);
        }
    }

    private synchronized String answer(String method, String target, byte[] body) {
        Request req = new Request(method, target, body);
        Map<String, String> vars = new HashMap<String, String>();
        Route route = find(method, req.path(), vars);
        JSONObject reply;
        if (route == null || route.handler == null) {
            log("no handler for " + method + " " + target + " (result 404)");
            reply = result(404, "no handler for " + method + " " + req.path());
        } else {
            req.bind(vars, state);
            try {
                reply = route.handler.handle(req);
                if (reply == null) {
                    reply = ok();
                } else if (!reply.has("result")) {
                    reply.put("result", 0);
                }
            } catch (Exception e) {
                StringWriter trace = new StringWriter();
                e.printStackTrace(new PrintWriter(trace));
                log("handler failed for " + method + " " + target + " (result 500)\n" + trace);
                reply = result(500, String.valueOf(e));
            }
        }
        return reply.toString();
    }

    private Route find(String method, String path, Map<String, String> vars) {
        String[] segments = path.split("/", -1);
        for (int pass = 0; pass < 2; pass++) {
            for (Route r : routes) {
                if (r.hasVars == (pass == 1) && r.method.equals(method) && r.matches(segments, vars)) {
                    return r;
                }
            }
        }
        return null;
    }

    private void serveImage(String name, OutputStream out) throws IOException {
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        InputStream in = name.isEmpty() || name.contains("/") || name.contains("..") ? null
                : BackendServer.class.getClassLoader().getResourceAsStream("backend/img/" + name);
        if (in == null) {
            log("no image " + name);
            byte[] body = "not found".getBytes(StandardCharsets.UTF_8);
            writeHead(out, "404 Not Found", "text/plain; charset=utf-8", body.length);
            out.write(body);
            return;
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                data.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        writeHead(out, "200 OK", "image/png", data.size());
        data.writeTo(out);
    }

    private static void writeHead(OutputStream out, String status, String type, int length) throws IOException {
        String head = "HTTP/1.1 " + status + "\r\n"
                + "Content-Type: " + type + "\r\n"
                + "Content-Length: " + length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** One line without its CR LF, one char per byte (ISO-8859-1); null at the end of input. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0 && b != '\n') {
            line.write(b);
        }
        if (b < 0 && line.size() == 0) {
            return null;
        }
        String s = new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    private static final class Route {
        final String method;
        final String[] segments;
        final boolean hasVars;
        final Handler handler;
        final FileHandler file;

        Route(String method, String pattern, Handler handler, FileHandler file) {
            this.method = method;
            this.segments = pattern.split("/", -1);
            this.hasVars = pattern.contains("{");
            this.handler = handler;
            this.file = file;
        }

        boolean matches(String[] path, Map<String, String> vars) {
            if (path.length != segments.length) {
                return false;
            }
            Map<String, String> found = new HashMap<String, String>();
            for (int i = 0; i < segments.length; i++) {
                String s = segments[i];
                if (s.startsWith("{") && s.endsWith("}")) {
                    found.put(s.substring(1, s.length() - 1), path[i]);
                } else if (!s.equals(path[i])) {
                    return false;
                }
            }
            vars.putAll(found);
            return true;
        }
    }
}
