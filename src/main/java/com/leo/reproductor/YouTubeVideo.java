/*
 * Holds one youtube_refs row as read by YouTubeStore.query: watchedAt is the last play time in
 * milliseconds, or 0 if never played, and position is the stored resume point.
 */
package com.leo.reproductor;

/** A YouTube video the user played or saved. */
final class YouTubeVideo {
    final String url;
    final String title;
    final String channel;
    final String thumbnail;
    final long watchedAt;
    final long position;
    final boolean favorite;

    YouTubeVideo(String url, String title, String channel, String thumbnail, long watchedAt, long position,
                 boolean favorite) {
        this.url = url;
        this.title = title;
        this.channel = channel;
        this.thumbnail = thumbnail;
        this.watchedAt = watchedAt;
        this.position = position;
        this.favorite = favorite;
    }
}
