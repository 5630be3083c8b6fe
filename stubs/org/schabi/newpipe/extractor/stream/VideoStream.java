/* Stand-in for NewPipe Extractor (not served here): only the members Xplay calls, against the YouTube stand-in. */
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;

public final class VideoStream extends Stream {
    private final String resolution;
    private final boolean videoOnly;
    private final int itag;

    VideoStream(String id, String content, MediaFormat format, String resolution, boolean videoOnly, int itag) {
        super(id, content, format);
        this.resolution = resolution;
        this.videoOnly = videoOnly;
        this.itag = itag;
    }

    public String getResolution() { return resolution; }
    public boolean isVideoOnly() { return videoOnly; }
    public int getItag() { return itag; }
}
