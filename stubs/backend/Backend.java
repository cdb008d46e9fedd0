// The backend stand-in written for this project: a small HTTP JSON server on the JDK's own
// com.sun.net.httpserver that answers every path the app calls, whatever the host, from in-memory
// state. Start it with `java backend.Backend <port> [--seed]`, or from a test with
// Backend.start(0) (a free loopback port) and stop it with stop().
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Backend {

    /** What a route does with a call. */
    interface Handler {
        Object handle(Call c) throws Exception;
    }

    /** One request on its way through a route: the request, the path values and who is asking. */
    static final class Call {
        final Http req;
        final Store st;
        final Map<String, String> vars = new HashMap<>();
        Store.User me;

        Call(Http req, Store st) {
            this.req = req;
            this.st = st;
        }

        String var(String name) {
            return vars.get(name);
        }

        String base() {
            return req.base;
        }
    }

    private static final class Route {
        final String methods;
        final String[] parts;
        final boolean auth;
        final Handler handler;

        Route(String methods, String pattern, boolean auth, Handler handler) {
            this.methods = "|" + methods + "|";
            this.parts = pattern.substring(1).split("/");
            this.auth = auth;
            this.handler = handler;
        }

        boolean matches(String[] segs, Map<String, String> vars) {
            if (segs.length != parts.length) return false;
            for (int i = 0; i < parts.length; i++) {
                String p = parts[i];
                if (p.startsWith("{")) vars.put(p.substring(1, p.length() - 1), segs[i]);
                else if (!p.equals(segs[i])) return false;
            }
            return true;
        }
    }

    private final List<Route> routes = new ArrayList<>();
    final Store store = new Store();
    private final HttpServer server;
    private final ExecutorService pool;

    private Backend(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newFixedThreadPool(8);
        server.setExecutor(pool);
        server.createContext("/", this::serve);
        new Api(store).register(this);
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free port. */
    public static Backend start(int port) throws IOException {
        Backend b = new Backend(port);
        b.server.start();
        return b;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT", the value for the app's api.base setting. */
    public String base() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** Adds a demo set: a host user, four image templates and an open contest. */
    public void seed() {
        synchronized (store) {
            Api.seed(store);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java backend.Backend <port> [--seed]");
            System.exit(2);
        }
        Backend b = start(Integer.parseInt(args[0]));
        for (String a : args) if (a.equals("--seed")) b.seed();
        System.out.println("Backend stand-in listening on " + b.base());
    }

    void route(String methods, String pattern, boolean auth, Handler h) {
        routes.add(new Route(methods, pattern, auth, h));
    }

    private void serve(HttpExchange ex) throws IOException {
        Http.Resp resp;
        try {
            Http req = new Http(ex);
            resp = dispatch(req);
        } catch (Exception e) {
            e.printStackTrace();
            resp = Http.Resp.json(500, Json.obj("error", true, "success", 0, "message", "Server error: " + e));
        }
        ex.getResponseHeaders().set("Content-Type", resp.type);
        boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
        ex.sendResponseHeaders(resp.status, head || resp.body.length == 0 ? -1 : resp.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (!head) out.write(resp.body);
        }
        ex.close();
    }

    private Http.Resp dispatch(Http req) throws Exception {
        String path = req.path;
        if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        String[] segs = path.substring(1).split("/", -1);
        boolean pathKnown = false;
        for (Route r : routes) {
            Call c = new Call(req, store);
            if (!r.matches(segs, c.vars)) continue;
            pathKnown = true;
            String m = req.method.equals("HEAD") ? "GET" : req.method;
            if (!r.methods.contains("|" + m + "|")) continue;
            synchronized (store) {
                c.me = who(req);
                if (r.auth && c.me == null) {
                    return Http.Resp.json(401, Json.obj("error", true, "success", 0,
                            "message", "Please sign in again", "count", "0"));
                }
                Object out = r.handler.handle(c);
                return out instanceof Http.Resp ? (Http.Resp) out : Http.Resp.json(200, out);
            }
        }
        return Http.Resp.json(pathKnown ? 405 : 404, Json.obj("error", true, "success", 0,
                "message", (pathKnown ? "Method not allowed: " + req.method + " " : "Not found: ") + req.path,
                "count", "0"));
    }

    /** The signed-in user: the authtoken header, or, for the /prod family, primary_user_id. */
    private Store.User who(Http req) {
        Store.User u = req.token == null ? null : store.byToken.get(req.token);
        if (u == null && req.path.startsWith("/prod/")) {
            String p = req.get("primary_user_id");
            if (p != null) {
                u = store.byToken.get(p);
                if (u == null && p.matches("\\d{1,9}")) u = store.users.get(Integer.parseInt(p));
            }
        }
        return u != null && !u.deactivated ? u : null;
    }
}
