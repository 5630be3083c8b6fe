/*
 * A mutable holder for one resolved remote item: the metadata fields start as empty strings, and
 * variants collects its formats as immutable Variant values. The download screen makes one button
 * per variant, and the chosen variant's fields go to the download queue.
 */
package com.leo.reproductor;

import java.util.ArrayList;
import java.util.List;

/** A remote audio or video with the formats that can be downloaded or played. */
final class DownloadableRemoteMedia {
    String source = "";
    String title = "";
    String channel = "";
    String thumbnail = "";
    final List<Variant> variants = new ArrayList<>();

    static final class Variant {
        final String key;
        final String label;
        final String url;
        final String audioUrl;
        final String mime;
        final boolean video;
        /**
         * A negative size shows as "?" on the download screen; a size under 1 MiB shows as whole
         * KB.
         */
        final long size;

        Variant(String key, String label, String url, String audioUrl, String mime, boolean video, long size) {
            this.key = key;
            this.label = label;
            this.url = url;
            this.audioUrl = audioUrl;
            this.mime = mime;
            this.video = video;
            this.size = size;
        }
    }
}
