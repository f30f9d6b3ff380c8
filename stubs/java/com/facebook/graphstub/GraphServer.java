/*
 * Stand-in for Facebook's Graph service and its web dialogs (https://graph.DOMAIN and
 * https://m.DOMAIN, reached through GraphUrlHandler): a plain HTTP server on the loopback address
 * with one device user, the user's friends (some of them have the game installed), the pages the
 * user likes, the user's wall, Open Graph objects and actions, and the access tokens its login
 * dialog grants. The dialogs take the user's answer as the form field "choice" (confirm or
 * cancel) and redirect to what the SDK's dialog reads.
 */
package com.facebook.graphstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GraphServer {
    /** The domain to give Settings.setFacebookDomain; its hosts are this server. */
    public static final String DOMAIN = "facebook.localhost";
    /** The device user, who logs in through the login dialog. */
    public static final String ME = "100001";
    /** The game's page, which the device user likes. */
    public static final String GAME_PAGE = "188536867897887";
    /** The game's Open Graph namespace. */
    static final String NAMESPACE = "baliboo";
    private static final List<String> SDK_PARAMS = Arrays.asList("access_token", "format", "sdk", "method", "migration_bundle");

    /** A Facebook user as this server keeps it. */
    public static final class User {
        public final String id;
        public final String name;
        public final int color;
        public boolean installed;
        public boolean hasPicture = true;
        public final List<String> friends = new CopyOnWriteArrayList<>();
        public final Set<String> likes = new CopyOnWriteArraySet<>();
        public final List<JSONObject> feed = new CopyOnWriteArrayList<>();

        User(String id, String name, int color, boolean installed) {
            this.id = id;
            this.name = name;
            this.color = color;
            this.installed = installed;
        }
    }

    private static HttpServer server;
    private static final Map<String, User> users = new ConcurrentHashMap<>();
    private static final Map<String, String> pages = new ConcurrentHashMap<>();
    /** Access token to [user id, granted permissions...]. */
    private static final Map<String, List<String>> tokens = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> objects = new ConcurrentHashMap<>();
    /** The Open Graph actions published so far. */
    public static final List<JSONObject> actions = new CopyOnWriteArrayList<>();
    private static final AtomicInteger lastId = new AtomicInteger(900000);

    private GraphServer() {
    }

    /** Starts the server once, and gives it its first data again. */
    public static synchronized void start() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                GraphUrlHandler.install(server.getAddress().getPort());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            server.createContext("/", GraphServer::serve);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread thread = new Thread(r, "graph-stand-in");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
        }
        users.clear();
        pages.clear();
        tokens.clear();
        objects.clear();
        actions.clear();
        User me = add(new User(ME, "Ada Lovelace", 0x3B5998, true));
        add(new User("100002", "Grace Hopper", 0xE9573F, true));
        add(new User("100003", "Alan Turing", 0x8CC152, false));
        add(new User("100004", "Edsger Dijkstra", 0xF6BB42, true)).hasPicture = false;
        me.friends.addAll(Arrays.asList("100002", "100003", "100004"));
        pages.put(GAME_PAGE, "Baliboo");
        me.likes.add(GAME_PAGE);
    }

    public static User user(String id) {
        return users.get(id);
    }

    private static User add(User user) {
        users.put(user.id, user);
        return user;
    }

    private static void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Map<String, String> params = params(exchange);
            String path = exchange.getRequestURI().getPath().replaceFirst("^/(v\\d+\\.\\d+/)?", "");
            String method = params.containsKey("method") ? params.get("method").toUpperCase() : exchange.getRequestMethod();
            String host = exchange.getRequestHeaders().getFirst("X-Forwarded-Host");
            if (host != null && host.startsWith("graph.")) {
                reply = graph(method, path.split("/"), params);
            } else if (path.startsWith("dialog/")) {
                reply = dialog(path.substring(7), params);
            } else {
                reply = error(404, "GraphMethodException", 803, "Unknown page: " + path);
            }
        } catch (JSONException e) {
            reply = error(400, "GraphMethodException", 100, e.getMessage());
        }
        if (reply.location != null) {
            exchange.getResponseHeaders().set("Location", reply.location);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static Reply graph(String method, String[] path, Map<String, String> params) throws JSONException, IOException {
        if (path.length == 2 && path[1].equals("picture") && users.containsKey(path[0])) {
            return picture(users.get(path[0]), params);
        }
        List<String> grant = tokens.get(params.getOrDefault("access_token", ""));
        if (grant == null) {
            return error(400, "OAuthException", 190, "Invalid OAuth access token.");
        }
        User user = users.get(path[0].equals("me") ? grant.get(0) : path[0]);
        if (user == null) {
            return error(404, "GraphMethodException", 803, "(#803) Some of the aliases you requested do not exist: " + path[0]);
        }
        String edge = path.length > 1 ? path[1] : "";
        if (method.equals("GET") && edge.isEmpty()) {
            return json(describe(user, params.get("fields")));
        } else if (method.equals("GET") && edge.equals("friends")) {
            JSONArray data = new JSONArray();
            for (String friend : user.friends) {
                data.put(describe(users.get(friend), params.get("fields")));
            }
            return json(new JSONObject().put("data", data));
        } else if (method.equals("GET") && edge.equals("likes")) {
            JSONArray data = new JSONArray();
            for (String page : user.likes) {
                if (path.length < 3 || path[2].equals(page)) {
                    data.put(new JSONObject().put("id", page).put("name", pages.get(page)));
                }
            }
            return json(new JSONObject().put("data", data));
        } else if (method.equals("DELETE") && edge.equals("permissions") && path.length == 3) {
            tokens.values().stream().filter(g -> g.get(0).equals(user.id)).forEach(g -> g.remove(path[2]));
            return json(new JSONObject().put("success", true));
        } else if (method.equals("DELETE") && edge.equals("permissions")) {
            tokens.values().removeIf(g -> g.get(0).equals(user.id));
            return json(new JSONObject().put("success", true));
        } else if (method.equals("POST") && path.length == 3 && edge.equals("objects") && path[2].startsWith(NAMESPACE + ":")) {
            JSONObject object = new JSONObject(params.get("object")).put("id", newId()).put("type", path[2]);
            objects.put(object.getString("id"), object);
            return json(new JSONObject().put("id", object.getString("id")));
        } else if (method.equals("POST") && edge.startsWith(NAMESPACE + ":")) {
            return action(user, grant, edge, params);
        }
        return error(400, "OAuthException", 2500, "Unknown path components: /" + String.join("/", path));
    }

    /** The user's public fields, or those asked for; "installed" only for users of the game. */
    private static JSONObject describe(User user, String fields) throws JSONException {
        String[] first = user.name.split(" ");
        JSONObject all = new JSONObject().put("id", user.id).put("name", user.name)
                .put("first_name", first[0]).put("last_name", first[1])
                .put("link", "https://www." + DOMAIN + "/" + user.id);
        if (user.installed) {
            all.put("installed", true);
        }
        if (fields == null) {
            all.remove("installed");
            return all;
        }
        JSONObject some = new JSONObject().put("id", user.id);
        for (String field : fields.split(",")) {
            if (all.has(field)) {
                some.put(field, all.get(field));
            }
        }
        return some;
    }

    /** Publishes an Open Graph action whose object is a stored object or a page it can fetch. */
    private static Reply action(User user, List<String> grant, String type, Map<String, String> params) throws JSONException {
        if (!grant.contains("publish_actions")) {
            return error(403, "OAuthException", 200, "(#200) Requires extended permission: publish_actions");
        }
        JSONObject data = new JSONObject();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (!SDK_PARAMS.contains(param.getKey())) {
                String ref = param.getValue();
                if (objects.containsKey(ref)) {
                    data.put(param.getKey(), objects.get(ref));
                } else if (ref.startsWith("http")) {
                    try (InputStream page = new URL(ref).openConnection().getInputStream()) {
                        page.readAllBytes();
                    } catch (IOException e) {
                        return error(500, "FacebookApiException", 1, "An unknown error has occurred.");
                    }
                    data.put(param.getKey(), new JSONObject().put("url", ref));
                } else {
                    return error(400, "OAuthException", 100, "(#100) Object does not exist: " + ref);
                }
            }
        }
        if (data.length() == 0) {
            return error(400, "OAuthException", 100, "(#100) Action requires at least one reference");
        }
        JSONObject action = new JSONObject().put("id", newId()).put("type", type)
                .put("from", new JSONObject().put("id", user.id)).put("data", data);
        actions.add(action);
        return json(new JSONObject().put("id", action.getString("id")));
    }

    /** The user's picture at the asked size: the user's colour above, white below. */
    private static Reply picture(User user, Map<String, String> params) throws IOException {
        if (!user.hasPicture) {
            // A user here can have no picture and then gets a 404 error, while Facebook's picture
            // edge gives a default silhouette image to a user without one.
            return error(404, "GraphMethodException", 100, "The user has no picture.");
        }
        int width = Integer.parseInt(params.getOrDefault("width", "50"));
        int height = Integer.parseInt(params.getOrDefault("height", "50"));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, y < (height + 1) / 2 ? 0xFF000000 | user.color : 0xFFFFFFFF);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // The PNG comes back as the answer itself, while Facebook's picture edge answers by
        // default with a redirect to the image and gives its URL as JSON only when redirect=false
        // is asked.
        return new Reply(200, "image/png", png.toByteArray(), null);
    }

    /** The login (oauth) and feed dialogs. */
    private static Reply dialog(String name, Map<String, String> params) throws JSONException {
        String choice = params.get("choice");
        String back = params.get("redirect_uri");
        if (!name.equals("oauth") && !name.equals("feed")) {
            return error(404, "GraphMethodException", 803, "Unknown dialog: " + name);
        } else if (name.equals("oauth") && "confirm".equals(choice)) {
            String token = "ST" + UUID.randomUUID().toString().replace("-", "");
            String scope = params.getOrDefault("scope", "");
            tokens.put(token, new ArrayList<>(Arrays.asList((ME + "," + scope).split(","))));
            // The expiry is only announced: a token here stays valid until start() clears the
            // tokens or a DELETE on the user's whole permissions drops it, while Facebook's tokens
            // lapse when it runs out.
            return redirect(back + "#access_token=" + token + "&expires_in=5183999&granted_scopes=" + scope);
        } else if (name.equals("oauth")) {
            return redirect(back + "?error=access_denied&error_code=200&error_reason=user_denied"
                    + "&error_description=Permissions+error");
        } else if ("confirm".equals(choice)) {
            List<String> grant = tokens.get(params.getOrDefault("access_token", ""));
            User user = users.get(grant != null ? grant.get(0) : ME);
            JSONObject post = new JSONObject().put("id", user.id + "_" + newId());
            for (String field : Arrays.asList("name", "caption", "description", "link", "picture", "message")) {
                post.putOpt(field, params.get(field));
            }
            user.feed.add(post);
            return redirect(back + "?post_id=" + post.optString("id"));
        }
        return redirect(back + "?error_code=4201&error_message=User+canceled+the+Dialog+flow");
    }

    /** The query and the url-encoded body (gzip or not), as the SDK sends its string parameters. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        decode(exchange.getRequestURI().getRawQuery(), params);
        byte[] bytes = exchange.getRequestBody().readAllBytes();
        if (bytes.length > 0 && "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            bytes = new GZIPInputStream(new ByteArrayInputStream(bytes)).readAllBytes();
        }
        decode(new String(bytes, StandardCharsets.UTF_8), params);
        return params;
    }

    private static void decode(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static String newId() {
        return String.valueOf(lastId.incrementAndGet());
    }

    private static Reply json(JSONObject body) {
        return new Reply(200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8), null);
    }

    private static Reply redirect(String location) {
        return new Reply(302, "text/plain", new byte[0], location);
    }

    private static Reply error(int status, String type, int code, String message) {
        String body = "{\"error\":{\"message\":" + JSONObject.quote(message) + ",\"type\":\"" + type
                + "\",\"code\":" + code + (status >= 500 ? ",\"is_transient\":true" : "") + "}}";
        return new Reply(status, "application/json", body.getBytes(StandardCharsets.UTF_8), null);
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final String location;

        Reply(int status, String type, byte[] body, String location) {
            this.status = status;
            this.type = type;
            this.body = body;
            this.location = location;
        }
    }
}
