/*
 * Stand-in for the site the app scrapes, which can't be had here: a real HTTP server on this
 * machine that serves the files of a folder by the request's path, whatever host was asked for, so
 * the app's own addresses reach it once the JVM's http.proxyHost and http.proxyPort point at it
 * (see useAsProxy). An address containing "rand" is redirected to one of the pages in the folder's
 * item/ folder, picked at random. stubs/pages/ holds a few tiny pages and images for it.
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Random;

public class SiteServer implements HttpHandler {
    private final File mRoot;
    private final HttpServer mServer;
    private final Random mRandom = new Random();

    /** Starts serving root on a free port of the loopback address. */
    public SiteServer(File root) throws IOException {
        mRoot = root;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this);
        mServer.start();
    }

    /** Points the JVM's plain http traffic at this server. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(mServer.getAddress().getPort()));
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        mServer.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        if (path.contains("rand")) {
            String[] items = new File(mRoot, "item").list();
            if (items != null && items.length > 0) {
                // A request sent through the proxy settings carries an absolute URI, so its host
                // is used. A direct request has only a path, so the host comes from the Host
                // header instead.
                String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
                String item = items[mRandom.nextInt(items.length)];
                exchange.getResponseHeaders().set("Location", "http://" + host + "/item/" + item);
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
                return;
            }
        }
        File file = new File(mRoot, path);
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".jpg")) {
            return "image/jpeg";
        } else if (name.endsWith(".png")) {
            return "image/png";
        } else if (name.endsWith(".gif")) {
            return "image/gif";
        }
        return "text/html; charset=utf-8";
    }
}
