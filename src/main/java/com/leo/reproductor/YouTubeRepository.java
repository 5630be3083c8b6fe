package com.leo.reproductor;

import java.util.List;

import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.stream.StreamInfo;

final class YouTubeRepository {
    private YouTubeRepository() {}

    static boolean supports(String url) {
        if (url == null || !url.trim().toLowerCase(java.util.Locale.ROOT).startsWith("https://")) return false;
        try {
            YouTubeStore.id(url);
            return true;
        } catch (IllegalArgumentException notYouTube) {
            return false;
        }
    }

    static StreamInfo info(String url) throws Exception {
        throw new UnsupportedOperationException("TODO");
    }

    static DownloadableRemoteMedia resolve(StreamInfo info, String url) {
        throw new UnsupportedOperationException("TODO");
    }

    static DownloadableRemoteMedia resolve(String url) throws Exception {
        return resolve(info(url), url);
    }

    static String thumbnail(List<Image> images) {
        return "";
    }
}
