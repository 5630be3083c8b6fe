// Stand-in for the internet (YouTube and the web are hosts here): a small HTTPS server on 127.0.0.1
// serving the files of a folder, with ETag and byte ranges as the players and the downloader use them.
package com.leo.reproductor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class WebStandIn implements AutoCloseable {
    private static final char[] PASSWORD = "xplay-web".toCharArray();

    private final File folder;
    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    // The key comes from the PKCS12 keystore named by the system property "xplay.web.keystore".
    public WebStandIn(File folder) throws Exception {
        this.folder = folder.getCanonicalFile();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("xplay.web.keystore"))) {
            keys.load(input, PASSWORD);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            boolean head = exchange.getRequestMethod().equals("HEAD");
            // Only GET and HEAD are served, and any other method gets 405. A real YouTube host
            // also answers POST requests.
            if (!head && !exchange.getRequestMethod().equals("GET")) {
                text(exchange, 405, "Method not allowed");
                return;
            }
            File file = new File(folder, exchange.getRequestURI().getPath()).getCanonicalFile();
            if (!file.getPath().startsWith(folder.getPath() + File.separator) || !file.isFile()) {
                text(exchange, 404, "Not found");
                return;
            }
            long length = file.length();
            String etag = "\"" + Long.toHexString(length) + "-" + Long.toHexString(file.lastModified()) + "\"";
            exchange.getResponseHeaders().set("Content-Type", type(file.getName()));
            exchange.getResponseHeaders().set("ETag", etag);
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            long start = 0;
            long end = length - 1;
            int code = 200;
            String range = exchange.getRequestHeaders().getFirst("Range");
            String ifRange = exchange.getRequestHeaders().getFirst("If-Range");
            // Only a single bytes range is honoured. A multi-range request, or an If-Range holding
            // a date instead of this ETag, gets the whole file with 200, where a real server may
            // send the parts.
            if (range != null && range.matches("bytes=(\\d+-\\d*|-\\d+)") && (ifRange == null || ifRange.equals(etag))) {
                String[] parts = range.substring(6).split("-", -1);
                if (parts[0].isEmpty()) {
                    start = Math.max(0, length - Long.parseLong(parts[1]));
                    if (Long.parseLong(parts[1]) == 0) start = length;
                } else {
                    start = Long.parseLong(parts[0]);
                    if (!parts[1].isEmpty()) end = Math.min(end, Long.parseLong(parts[1]));
                }
                if (start >= length) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                    exchange.sendResponseHeaders(416, -1);
                    return;
                }
                if (end >= start) {
                    code = 206;
                    exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
                } else {
                    start = 0;
                    end = length - 1;
                }
            }
            long count = end - start + 1;
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(count));
            if (head) {
                exchange.sendResponseHeaders(code, -1);
                return;
            }
            exchange.sendResponseHeaders(code, count == 0 ? -1 : count);
            try (RandomAccessFile input = new RandomAccessFile(file, "r"); OutputStream output = exchange.getResponseBody()) {
                input.seek(start);
                byte[] buffer = new byte[65536];
                while (count > 0) {
                    int read = input.read(buffer, 0, (int) Math.min(buffer.length, count));
                    if (read < 0) break;
                    output.write(buffer, 0, read);
                    count -= read;
                }
            }
        } catch (IOException clientGone) {
            // Players often drop a connection half way; nothing to do.
        } finally {
            exchange.close();
        }
    }

    private static void text(HttpExchange exchange, int code, String message) throws IOException {
        byte[] body = message.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) exchange.getResponseBody().write(body);
    }

    private static String type(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (extension) {
            case "mp3": return "audio/mpeg";
            case "m4a": return "audio/mp4";
            case "mp4": return "video/mp4";
            case "webm": return "video/webm";
            case "ogg": return "audio/ogg";
            case "json": return "application/json";
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "webp": return "image/webp";
            case "txt": return "text/plain";
            case "html": return "text/html";
            default: return "application/octet-stream";
        }
    }
}
