/*
 * Stands in for a remote video host in the download tests. Tests put byte arrays into files keyed
 * by URI path and hand out url(path) links. Each request first sleeps delayMillis, then answers
 * 404 for an unknown path, or sends the body, cut to one range when a Range header asks for it.
 * close stops the server at once, so tests use it in try-with-resources or in tearDown.
 */
package cn.alnotia.player;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Serves files from 127.0.0.1 as a video host does: a Range request gets 206 and an ETag; answers can be slowed. */
final class FileServer implements AutoCloseable {

    /**
     * Only a single "bytes=from-" or "bytes=from-to" range is honoured; any other header gets the
     * full body with 200.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Tests change this while handler threads read it, hence volatile.
     */
    volatile long delayMillis;
    private final HttpServer server;

    FileServer() throws IOException {
        // Port 0 lets the OS pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets parallel segment requests each sleep on their own thread instead of
        // queuing.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = files.get(exchange.getRequestURI().getPath());
            if (body == null) {
                // A length of -1 sends no body at all.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            int from = 0;
            int to = body.length - 1;
            int code = 200;
            String range = exchange.getRequestHeaders().getFirst("Range");
            Matcher matcher = RANGE.matcher(range == null ? "" : range);
            if (matcher.matches()) {
                from = Integer.parseInt(matcher.group(1));
                // An open end, or one past the body, is clamped to the last byte: with 3000 bytes,
                // "bytes=1000-" gives 1000-2999, a length of 2000.
                to = matcher.group(2).isEmpty() ? to : Math.min(to, Integer.parseInt(matcher.group(2)));
                code = 206;
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            }
            // The tag depends only on the content, so the same file gets the same tag on every
            // request.
            exchange.getResponseHeaders().set("ETag", "\"" + Arrays.hashCode(body) + "\"");
            // to - from + 1 is the exact byte count of the range and is sent as the length.
            exchange.sendResponseHeaders(code, to - from + 1);
            exchange.getResponseBody().write(body, from, to - from + 1);
            exchange.close();
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
