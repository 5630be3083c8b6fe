/*
 * Serves one media track over HTTP on the local network so another device on the same Wi-Fi can
 * stream it. The constructor binds a free port and starts a listener thread that hands each
 * accepted connection to a small worker pool. There, serve checks a random token path, reads an
 * optional Range header and streams the matching bytes through the content resolver. url builds
 * the address a receiver should fetch, and close sets the shared closed flag, closes the socket
 * and shuts the pool down, which ends both the accept loop and copies in progress.
 */
package com.leo.reproductor;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class LocalCastServer implements AutoCloseable {
    private final Context context;
    private final MediaTrack track;
    private final ServerSocket server;
    private final Thread listener;
    /**
     * Caps concurrent streams at three; further accepted connections wait in the pool's queue
     * until a worker is free.
     */
    private final ExecutorService workers = Executors.newFixedThreadPool(3);
    /**
     * Random per-server path segment; only a request for exactly /token is served, and anything
     * else gets 404.
     */
    private final String token = UUID.randomUUID().toString();
    /**
     * Volatile because the listener and worker threads read it while close() sets it from another
     * thread.
     */
    private volatile boolean closed;

    LocalCastServer(Context context, MediaTrack track) throws IOException {
        this.context = context.getApplicationContext();
        this.track = track;
        // Port 0 lets the system pick any free port, which url() later reads back through
        // getLocalPort().
        server = new ServerSocket(0);
        listener = new Thread(() -> {
            while (!closed) {
                try {
                    Socket socket = server.accept();
                    workers.execute(() -> serve(socket));
                } catch (Exception ignored) {
                    // accept() throws once close() has closed the socket; the flag tells that
                    // shutdown apart from a passing failure, which just retries.
                    if (!closed) continue;
                    return;
                }
            }
        }, "Xplay-Cast");
        listener.start();
    }

    String url() throws IOException {
        // Picks the first non-loopback site-local IPv4 address in interface order, so with several
        // networks up the first match wins; no match at all raises the Wi-Fi error.
        for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(network.getInetAddresses())) {
                if (address instanceof Inet4Address && !address.isLoopbackAddress()
                        && address.isSiteLocalAddress()) {
                    return "http://" + address.getHostAddress() + ":" + server.getLocalPort()
                            + "/" + token;
                }
            }
        }
        throw new IOException("Conecta el telefono y el receptor a la misma red Wi-Fi");
    }

    private void serve(Socket socket) {
        try (socket; BufferedReader reader = new BufferedReader(new InputStreamReader(
                socket.getInputStream(), StandardCharsets.US_ASCII))) {
            // Bounds each blocking read to 15 seconds so a client that stops sending releases its
            // worker.
            socket.setSoTimeout(15_000);
            String line = reader.readLine();
            if (line == null) return;
            String[] request = line.split(" ");
            OutputStream out = socket.getOutputStream();
            if (request.length < 2 || !request[1].equals("/" + token)) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes());
                return;
            }
            long start = 0, end = -1, suffix = -1;
            boolean ranged = false;
            // Reads header lines until the blank line that ends them, stopping after 100 lines.
            for (int headers = 0; (line = reader.readLine()) != null && !line.isEmpty()
                    && headers++ < 100; ) {
                if (line.toLowerCase(Locale.ROOT).startsWith("range: bytes=")) {
                    // The split limit of -1 keeps an empty side: "100-" gives start 100 and no
                    // end, "100-199" gives both, and "-500" leaves start 0 and records 500 as a
                    // suffix length.
                    String[] part = line.substring(13).trim().split("-", -1);
                    if (!part[0].isEmpty()) start = Long.parseLong(part[0]);
                    if (part.length > 1 && !part[1].isEmpty()) end = Long.parseLong(part[1]);
                    if (part[0].isEmpty()) suffix = end; // "-N": the last N bytes
                    ranged = true;
                }
            }
            try (AssetFileDescriptor asset = context.getContentResolver()
                    .openAssetFileDescriptor(track.uri, "r")) {
                if (asset == null) return;
                // A negative length means the provider does not know it, so the descriptor's stat
                // size is tried next.
                long length = asset.getLength();
                if (length < 0) {
                    length = asset.getParcelFileDescriptor().getStatSize();
                }
                if (length < 0) {
                    throw new IOException("No se conoce el tamaño de este archivo");
                }
                // For a 1000-byte file, suffix 500 gives 500-999, "100-" gives 100-999, an end
                // past the file is clamped to 999, and start 1000 fails the check below with 416.
                if (suffix >= 0) start = Math.max(0, length - suffix);
                if (suffix >= 0 || end < 0 || end >= length) end = length - 1;
                if (start < 0 || start >= length || end < start) {
                    out.write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */"
                            + length + "\r\nContent-Length: 0\r\n\r\n").getBytes());
                    return;
                }
                // The range is inclusive, so 100-199 sends 100 bytes.
                long sent = end - start + 1;
                // Requests without Range get 200 and the whole file, and Content-Range appears
                // only on 206 answers; Connection: close limits each connection to one request.
                out.write(("HTTP/1.1 " + (ranged ? "206 Partial Content" : "200 OK")
                        + "\r\nContent-Type: " + track.mimeType
                        + "\r\nAccept-Ranges: bytes\r\nContent-Length: " + sent
                        + "\r\nAccess-Control-Allow-Origin: *\r\nConnection: close\r\n"
                        + (ranged ? "Content-Range: bytes " + start + "-" + end + "/" + length + "\r\n" : "")
                        + "\r\n").getBytes(StandardCharsets.US_ASCII));
                // HEAD gets the same headers, including Content-Length, but no body.
                if ("HEAD".equals(request[0])) return;
                try (InputStream input = asset.createInputStream()) {
                    // skip() may return 0; fall back to reading single bytes
                    for (long skipped = 0; skipped < start; ) {
                        long step = input.skip(start - skipped);
                        if (step <= 0 && input.read() < 0) break;
                        skipped += Math.max(step, 1);
                    }
                    byte[] buffer = new byte[65_536];
                    // Copies in 64 KiB chunks, never more than what remains, and stops early at
                    // end of stream or once close() runs.
                    for (long remaining = sent; remaining > 0 && !closed; ) {
                        int read = input.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                        if (read < 0) break;
                        out.write(buffer, 0, read);
                        remaining -= read;
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void close() {
        // Set first so the listener treats the accept() failure caused by server.close() as
        // shutdown and returns.
        closed = true;
        try {
            server.close();
        } catch (IOException ignored) {
        }
        // Interrupts running workers; copies in progress also check closed between chunks.
        workers.shutdownNow();
    }
}
