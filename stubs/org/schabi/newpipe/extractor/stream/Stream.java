/* Stand-in for NewPipe Extractor (not served here): only the members Xplay calls, against the YouTube stand-in. */
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;

public abstract class Stream {
    private final String id;
    private final String content;
    private final MediaFormat format;

    Stream(String id, String content, MediaFormat format) {
        this.id = id;
        this.content = content;
        this.format = format;
    }

    public String getId() { return id; }
    public String getContent() { return content; }
    public MediaFormat getFormat() { return format; }
}
