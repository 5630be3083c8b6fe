/* Stand-in for NewPipe Extractor (not served here): only the members Xplay calls, against the YouTube stand-in. */
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;

public final class AudioStream extends Stream {
    private final int averageBitrate;

    AudioStream(String id, String content, MediaFormat format, int averageBitrate) {
        super(id, content, format);
        this.averageBitrate = averageBitrate;
    }

    public int getAverageBitrate() { return averageBitrate; }
}
