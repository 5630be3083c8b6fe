package com.leo.reproductor;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.function.BooleanSupplier;

/**
 * Copies the first video track of one file and the first audio track of another into an MP4
 * without re-encoding.
 */
final class MediaMerger {
    static void merge(File video, File audio, File output, BooleanSupplier active) throws Exception {
        MediaExtractor videoExtractor = new MediaExtractor();
        MediaExtractor audioExtractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            videoExtractor.setDataSource(video.getPath());
            audioExtractor.setDataSource(audio.getPath());
            int videoTrack = findTrack(videoExtractor, "video/");
            int audioTrack = findTrack(audioExtractor, "audio/");
            if (videoTrack < 0 || audioTrack < 0) throw new IOException("No hay pistas compatibles para combinar");

            // The muxer is created only after both tracks are found, so a missing track fails
            // before the output is opened.
            muxer = new MediaMuxer(output.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int videoOutput = muxer.addTrack(videoExtractor.getTrackFormat(videoTrack));
            int audioOutput = muxer.addTrack(audioExtractor.getTrackFormat(audioTrack));
            videoExtractor.selectTrack(videoTrack);
            audioExtractor.selectTrack(audioTrack);
            // Tracks must be added before start(); no track can be added once writing begins.
            muxer.start();
            // The whole video track is written before any audio; samples are not interleaved.
            writeTrack(videoExtractor, muxer, videoOutput, active);
            writeTrack(audioExtractor, muxer, audioOutput, active);
            muxer.stop();
        } finally {
            // All three objects are released on success and failure; muxer is still null if the
            // failure came before it was created.
            videoExtractor.release();
            audioExtractor.release();
            if (muxer != null) muxer.release();
        }
    }

    private static int findTrack(MediaExtractor extractor, String prefix) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime.startsWith(prefix)) return i;
        }
        return -1;
    }

    private static void writeTrack(MediaExtractor extractor, MediaMuxer muxer, int output, BooleanSupplier active) throws IOException {
        // Each sample must fit in this 8 MiB (8,388,608-byte) buffer, which is allocated anew for
        // each track.
        ByteBuffer buffer = ByteBuffer.allocate(8 * 1024 * 1024);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // When active turns false, the loop exits and throws, so an interrupted merge is reported
        // as a failure, not as a shorter file.
        while (active.getAsBoolean()) {
            buffer.clear();
            int size = extractor.readSampleData(buffer, 0);
            // A negative size marks the end of the selected track.
            if (size < 0) return;
            int sourceFlags = extractor.getSampleFlags();
            if ((sourceFlags & MediaExtractor.SAMPLE_FLAG_ENCRYPTED) != 0) {
                throw new IOException("Pista cifrada no compatible");
            }
            // Extractor sample flags are mapped to muxer buffer flags: a sync sample becomes a key
            // frame.
            int flags = (sourceFlags & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
            if ((sourceFlags & MediaExtractor.SAMPLE_FLAG_PARTIAL_FRAME) != 0) {
                flags |= MediaCodec.BUFFER_FLAG_PARTIAL_FRAME;
            }
            info.set(0, size, extractor.getSampleTime(), flags);
            muxer.writeSampleData(output, buffer, info);
            extractor.advance();
        }
        throw new IOException("Combinacion interrumpida");
    }
}
