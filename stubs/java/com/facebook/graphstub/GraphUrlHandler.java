/*
 * Stand-in for the device's network path to Facebook's hosts: the https handler that takes the
 * hosts under GraphServer.DOMAIN (graph., m., www.) to the Graph stand-in on the loopback address,
 * in plain HTTP, naming the host asked for in X-Forwarded-Host. The SDK sets chunked streaming on
 * every connection, which the JDK's connection refuses on a request without a body; this
 * connection streams only when there is output. LanneRo's ad host (https://R.lannero.mobi/) is
 * asked in plain HTTP, which the JVM's HTTP proxy takes to the ad server stand-in. Other https
 * URLs go to the JDK's own handler.
 */
package com.facebook.graphstub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.List;
import java.util.Map;

final class GraphUrlHandler extends URLStreamHandler {
    private static boolean installed;
    /** Made before the factory is set, so it keeps the JDK's https handler. */
    private final URL jdkHttps;
    private final int port;

    private GraphUrlHandler(int port) throws MalformedURLException {
        this.jdkHttps = new URL("https://localhost/");
        this.port = port;
    }

    /** Sets the JVM's handler for https once. */
    static synchronized void install(int port) throws MalformedURLException {
        if (!installed) {
            final GraphUrlHandler handler = new GraphUrlHandler(port);
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? handler : null);
            installed = true;
        }
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        if (url.getHost().toLowerCase().endsWith("lannero.mobi")) {
            return new URL("http", url.getHost(), url.getFile()).openConnection();
        }
        if (!url.getHost().endsWith("." + GraphServer.DOMAIN)) {
            return new URL(jdkHttps, url.toString()).openConnection();
        }
        String loopback = InetAddress.getLoopbackAddress().getHostAddress();
        return new Loopback(url, new URL("http", loopback, port, url.getFile()));
    }

    /** The connection the SDK sees: the request is made on a plain connection when first used. */
    private static final class Loopback extends HttpURLConnection {
        private final URL target;
        private HttpURLConnection real;

        Loopback(URL url, URL target) {
            super(url);
            this.target = target;
        }

        @Override
        public void connect() throws IOException {
            if (real != null) {
                return;
            }
            real = (HttpURLConnection) target.openConnection(Proxy.NO_PROXY);
            real.setRequestMethod(method);
            real.setInstanceFollowRedirects(getInstanceFollowRedirects());
            real.setConnectTimeout(getConnectTimeout());
            real.setReadTimeout(getReadTimeout());
            for (Map.Entry<String, List<String>> header : getRequestProperties().entrySet()) {
                for (String value : header.getValue()) {
                    real.addRequestProperty(header.getKey(), value);
                }
            }
            real.setRequestProperty("X-Forwarded-Host", url.getHost());
            real.setDoOutput(getDoOutput());
            if (getDoOutput() && chunkLength != -1) {
                real.setChunkedStreamingMode(chunkLength);
            }
            connected = true;
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            connect();
            return real.getOutputStream();
        }

        @Override
        public InputStream getInputStream() throws IOException {
            connect();
            return real.getInputStream();
        }

        @Override
        public InputStream getErrorStream() {
            return real == null ? null : real.getErrorStream();
        }

        @Override
        public int getResponseCode() throws IOException {
            connect();
            return real.getResponseCode();
        }

        @Override
        public String getResponseMessage() throws IOException {
            connect();
            return real.getResponseMessage();
        }

        @Override
        public String getHeaderField(String name) {
            return connectQuietly() ? real.getHeaderField(name) : null;
        }

        @Override
        public String getHeaderField(int n) {
            return connectQuietly() ? real.getHeaderField(n) : null;
        }

        @Override
        public String getHeaderFieldKey(int n) {
            return connectQuietly() ? real.getHeaderFieldKey(n) : null;
        }

        @Override
        public Map<String, List<String>> getHeaderFields() {
            return connectQuietly() ? real.getHeaderFields() : super.getHeaderFields();
        }

        private boolean connectQuietly() {
            try {
                connect();
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        public void disconnect() {
            if (real != null) {
                real.disconnect();
            }
        }

        @Override
        public boolean usingProxy() {
            return false;
        }
    }
}
