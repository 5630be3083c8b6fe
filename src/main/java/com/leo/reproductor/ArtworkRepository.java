package com.leo.reproductor;

final class ArtworkRepository {
    private ArtworkRepository() {}

    static void bind(XplayArtwork view, MediaTrack track) {
    }
}
