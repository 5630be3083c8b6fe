/*
 * Turns a user-supplied link into a DownloadableRemoteMedia. After validation, YouTube links are
 * handed to YouTubeRepository. Any other link gets a HEAD request and is accepted only for a 2xx
 * response whose content type is audio or video, which yields a single "original" variant.
 */
package com.leo.reproductor;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;

final class RemoteMediaResolver {
    static DownloadableRemoteMedia resolve(String source) throws Exception {
        DownloadManager.validateUrl(source);
        if (YouTubeRepository.supports(source)) return YouTubeRepository.resolve(source);
        HttpURLConnection connection = DownloadManager.open(source);
        // HEAD fetches only the status and headers, so the type and length are known without
        // downloading the body.
        connection.setRequestMethod("HEAD");
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) throw new IOException("HTTP " + code + " al consultar el enlace");
            String type = connection.getContentType();
            if (type == null || (!type.startsWith("audio/") && !type.startsWith("video/"))) throw new IOException("El enlace no ofrece un archivo de audio o video");
            DownloadableRemoteMedia media = new DownloadableRemoteMedia();
            media.source = source;
            String path = new URI(source).getPath();
            // The title is the last path segment, so "/media/song.mp3" gives "song.mp3", while a
            // path ending in "/" gives an empty name and the default title.
            String name = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
            media.title = name.isEmpty() ? "Descarga Xplay" : name;
            // getContentLengthLong returns -1 when the server sends no length, and that value is
            // stored as is.
            media.variants.add(new DownloadableRemoteMedia.Variant("original", "Original \u00b7 " + type, source, "", type, type.startsWith("video/"), connection.getContentLengthLong()));
            return media;
        } finally { connection.disconnect(); }
    }
}
