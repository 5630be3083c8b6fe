package com.leo.reproductor;

import java.util.List;

import org.schabi.newpipe.extractor.Page;

final class YouTubeSearchRepository {
    Results search(String query, Page page) throws Exception {
        throw new UnsupportedOperationException("TODO");
    }

    static final class Results {
        final List<Video> videos;
        final Page next;

        Results(List<Video> videos, Page next) {
            this.videos = videos;
            this.next = next;
        }
    }

    static final class Video {
        final String url, title, channel, thumbnail, date;
        final long duration;

        Video(String url, String title, String channel, String thumbnail, String date, long duration) {
            this.url = url;
            this.title = title;
            this.channel = channel;
            this.thumbnail = thumbnail;
            this.date = date;
            this.duration = duration;
        }
    }
}
