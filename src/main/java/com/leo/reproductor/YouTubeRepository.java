/*
 * Turns a video page URL into a list of downloadable variants with the NewPipe extractor.
 * supports() accepts only https URLs that YouTubeStore.id can parse. info() makes sure NewPipe has
 * the app's Downloader before fetching StreamInfo. resolve() converts that info into a
 * DownloadableRemoteMedia with one variant per combined video stream, one per video-only stream
 * paired with the highest-bitrate audio, and one per audio stream. Web sends every NewPipe HTTP
 * request through DownloadManager.open and buffers the whole response as a UTF-8 string.
 */
package com.leo.reproductor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.stream.AudioStream;
import org.schabi.newpipe.extractor.stream.Stream;
import org.schabi.newpipe.extractor.stream.StreamInfo;
import org.schabi.newpipe.extractor.stream.VideoStream;

final class YouTubeRepository {
    private YouTubeRepository() {}

    static boolean supports(String url) {
        // The scheme check uses a trimmed, lower-cased copy, but the original url is what gets
        // parsed.
        if (url == null || !url.trim().toLowerCase(java.util.Locale.ROOT).startsWith("https://")) return false;
        try {
            // Only an IllegalArgumentException from id counts as unsupported; any other exception
            // propagates.
            YouTubeStore.id(url);
            return true;
        } catch (IllegalArgumentException notYouTube) {
            return false;
        }
    }

    /** NewPipe needs the app's Downloader before its first request. */
    static synchronized void init() {
        // Being synchronized means concurrent first calls install a single Downloader, and one
        // that is already set is kept.
        if (NewPipe.getDownloader() == null) NewPipe.init(new Web());
    }

    static StreamInfo info(String url) throws Exception {
        init();
        return StreamInfo.getInfo(url);
    }

    static DownloadableRemoteMedia resolve(StreamInfo info, String url) {
        DownloadableRemoteMedia media = new DownloadableRemoteMedia();
        media.source = url;
        media.title = info.getName();
        media.channel = info.getUploaderName();
        media.thumbnail = thumbnail(info.getThumbnails());
        AudioStream best = null;
        for (AudioStream audio : info.getAudioStreams()) {
            // The comparison is strict, so among equal bitrates the first stream wins.
            if (best == null || audio.getAverageBitrate() > best.getAverageBitrate()) best = audio;
        }
        for (VideoStream video : info.getVideoStreams()) {
            // Ids look like "v22-mp4" for itag 22 in MP4; labels pair the resolution with the
            // upper-cased suffix.
            media.variants.add(new DownloadableRemoteMedia.Variant("v" + video.getItag() + "-" + suffix(video),
                    video.getResolution() + " · " + name(video), video.getContent(), "", mime(video, "video/mp4"),
                    true, -1));
        }
        // A video-only stream is downloaded with the best audio and merged with it.
        if (best != null) for (VideoStream video : info.getVideoOnlyStreams()) {
            media.variants.add(new DownloadableRemoteMedia.Variant("v" + video.getItag() + "-" + suffix(video)
                    + "+a" + best.getId(), video.getResolution() + " · " + name(video), video.getContent(),
                    best.getContent(), mime(video, "video/mp4"), true, -1));
        }
        for (AudioStream audio : info.getAudioStreams()) {
            // Audio ids start with "a" and the stream id, so they cannot collide with the "v" ids
            // of video variants.
            media.variants.add(new DownloadableRemoteMedia.Variant("a" + audio.getId() + "-" + suffix(audio),
                    "Audio " + audio.getAverageBitrate() + " kbps · " + name(audio), audio.getContent(), "",
                    mime(audio, "audio/mp4"), false, -1));
        }
        return media;
    }

    static DownloadableRemoteMedia resolve(String url) throws Exception {
        return resolve(info(url), url);
    }

    /** The url of the largest image, "" when there is none. */
    static String thumbnail(List<Image> images) {
        Image largest = null;
        if (images != null) for (Image image : images) {
            // The comparison is strict, so the first of several equally large images is chosen.
            if (largest == null || area(image) > area(largest)) largest = image;
        }
        return largest == null ? "" : largest.getUrl();
    }

    private static long area(Image image) {
        // Negative sizes count as zero. The long multiply keeps large sizes from overflowing;
        // 1280×720 gives 921600.
        return (long) Math.max(0, image.getWidth()) * Math.max(0, image.getHeight());
    }

    private static String suffix(Stream stream) {
        MediaFormat format = stream.getFormat();
        // A stream with no known format gets "bin", which name() shows as "BIN".
        return format == null ? "bin" : format.getSuffix();
    }

    private static String name(Stream stream) {
        return suffix(stream).toUpperCase(Locale.ROOT);
    }

    private static String mime(Stream stream, String fallback) {
        return stream.getFormat() == null ? fallback : stream.getFormat().getMimeType();
    }

    /** NewPipe's requests, made like every other request of the app. */
    private static final class Web extends Downloader {
        @Override
        public Response execute(Request request) throws IOException {
            HttpURLConnection connection = DownloadManager.open(request.url());
            try {
                connection.setRequestMethod(request.httpMethod());
                for (Map.Entry<String, List<String>> header : request.headers().entrySet()) {
                    // Each value of a multi-value header is added separately, so none replaces
                    // another.
                    for (String value : header.getValue()) connection.addRequestProperty(header.getKey(), value);
                }
                if (request.dataToSend() != null) {
                    // Output must be enabled before getOutputStream; bodiless requests skip this
                    // step.
                    connection.setDoOutput(true);
                    try (OutputStream body = connection.getOutputStream()) {
                        body.write(request.dataToSend());
                    }
                }
                int code = connection.getResponseCode();
                // Error codes are read from the error stream, which can be null; in that case the
                // response body is empty.
                InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                if (stream != null) try (InputStream input = stream) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = input.read(buffer)) != -1) body.write(buffer, 0, read);
                }
                // getURL reports the final address after redirects, and NewPipe receives that
                // address.
                return new Response(code, connection.getResponseMessage(), connection.getHeaderFields(),
                        body.toString(StandardCharsets.UTF_8.name()), connection.getURL().toString());
            } finally {
                // The connection is disconnected on every path, including when reading the
                // response throws.
                connection.disconnect();
            }
        }
    }
}
