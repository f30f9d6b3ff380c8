/*
 * Stand-in for Scoreloop's news-feed server: answers GET /games/GAME[/users/USER]/feed with an
 * RSS 2.0 feed of the game's news, built from stand-in data. It listens on port 80 of the address
 * that the host name feeds.example has (stubs/hosts, given to the JVM as jdk.net.hosts.file, names
 * this machine's loopback).
 * A game's news come from GAME.txt: the last one published (kept in the temporary folder's
 * feeds.example/, so that a server of another JVM on this machine serves it too), else the one in
 * the data folder. Its blocks, parted by blank lines, are the items; each line "element: value" is
 * an element of the item (guid, title, description, link, pubDate, ...); "source: URL TEXT" and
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
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FeedServer {
    private static final Pattern FEED = Pattern.compile("/games/([^/]+)(/users/[^/]+)?/feed");
    private static final File published = new File(System.getProperty("java.io.tmpdir"), "feeds.example");
    private static File data;
    private static HttpServer server;

    private FeedServer() {
    }

    /**
     * Starts listening, once per JVM. While another JVM on this machine holds the port (and serves
     * the same news), a daemon thread waits to take over when that one ends.
     */
    public static synchronized void start(File dataFolder) {
        if (data != null) {
            return;
        }
        data = dataFolder;
        try {
            server = HttpServer.create();
            server.createContext("/games/", FeedServer::answer);
            InetSocketAddress address = new InetSocketAddress(InetAddress.getByName("feeds.example"), 80);
            if (!listen(address)) {
                Thread waiter = new Thread(() -> {
                    try {
                        while (!listen(address)) {
                            Thread.sleep(100);
                        }
                    } catch (InterruptedException | IOException e) {
                        // the JVM ends
                    }
                }, "feeds.example");
                waiter.setDaemon(true);
                waiter.start();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static boolean listen(InetSocketAddress address) throws IOException {
        try {
            server.bind(address, 0);
        } catch (BindException e) {
            return false;
        }
        server.start();
        return true;
    }

    /** Replaces the news of a game, as the game's publisher does. */
    public static void publish(String game, String items) {
        try {
            published.mkdirs();
            Files.writeString(new File(published, game + ".txt").toPath(), items);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher matcher = FEED.matcher(path);
        File file = matcher.matches() ? new File(published, matcher.group(1) + ".txt") : null;
        if (file != null && !file.isFile()) {
            file = new File(data, matcher.group(1) + ".txt");
        }
        if (file == null || !file.isFile() || !"GET".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String items = Files.readString(file.toPath());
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
