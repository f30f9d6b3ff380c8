/*
 * Stand-in for Scoreloop's news-feed server: answers GET /games/GAME[/users/USER]/feed with an
 * RSS 2.0 feed of the game's news, built from stand-in data. It listens on port 80 of the address
 * that the host name feeds.example has (stubs/hosts, given to the JVM as jdk.net.hosts.file, names
 * this machine's loopback).
 * A game's news come from the last ones published, else from GAME.txt in the data folder. Their
 * blocks, parted by blank lines, are the items; each line "element: value" is an element of the item (guid, title, description, link, pubDate, ...); "source: URL TEXT" and
 * "enclosure: URL TYPE" give those elements with their attributes; "{feed}" in a value stands for
 * the requested feed's own URL.
 */
package com.scoreloop.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FeedServer {
    private static final Pattern FEED = Pattern.compile("/games/([^/]+)(/users/[^/]+)?/feed");
    private static final Map<String, String> published = new ConcurrentHashMap<>();
    private static File data;

    private FeedServer() {
    }

    /** Starts listening, once per JVM. */
    public static synchronized void start(File dataFolder) {
        if (data != null) {
            return;
        }
        data = dataFolder;
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("feeds.example"), 80), 0);
            server.createContext("/games/", FeedServer::answer);
            server.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Replaces the news of a game, as the game's publisher does. */
    public static void publish(String game, String items) {
        published.put(game, items);
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher matcher = FEED.matcher(path);
        File file = matcher.matches() ? new File(data, matcher.group(1) + ".txt") : null;
        String items = file == null ? null : published.get(matcher.group(1));
        if (items == null && file != null && file.isFile()) {
            items = Files.readString(file.toPath());
        }
        if (items == null || !"GET".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String feedUrl = "http://" + exchange.getRequestHeaders().getFirst("Host") + path;
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>");
        rss.append("<title>News of ").append(escape(matcher.group(1))).append("</title>");
        rss.append("<link>").append(escape(feedUrl)).append("</link><description>Game news</description>\n");
        for (String block : items.trim().split("\\n\\s*\\n")) {
            rss.append("<item>");
            for (String line : block.split("\\n")) {
                int colon = line.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String element = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim().replace("{feed}", feedUrl);
                String[] parts = value.split(" ", 2);
                if (element.equals("source") && parts.length == 2) {
                    rss.append("<source url=\"").append(escape(parts[0])).append("\">").append(escape(parts[1])).append("</source>");
                } else if (element.equals("enclosure") && parts.length == 2) {
                    rss.append("<enclosure url=\"").append(escape(parts[0])).append("\" length=\"0\" type=\"")
                            .append(escape(parts[1])).append("\"/>");
                } else {
                    rss.append('<').append(element).append('>').append(escape(value)).append("</").append(element).append('>');
                }
            }
            rss.append("</item>\n");
        }
        byte[] body = rss.append("</channel></rss>\n").toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/rss+xml; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
