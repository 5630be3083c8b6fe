/* Stand-in for NewPipe Extractor (not served here): only the members Xplay calls, against the YouTube stand-in. */
package org.schabi.newpipe.extractor.stream;

import java.util.List;

import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.InfoItem;

/**
 * Fields are fixed at construction here; the library's class sets them through setters.
 */
public class StreamInfoItem extends InfoItem {
    private final String uploaderName;
    private final long duration;
    private final String textualUploadDate;

    StreamInfoItem(String url, String name, List<Image> thumbnails, String uploaderName, long duration,
                   String textualUploadDate) {
        super(url, name, thumbnails);
        this.uploaderName = uploaderName;
        this.duration = duration;
        this.textualUploadDate = textualUploadDate;
    }

    public String getUploaderName() { return uploaderName; }
    public long getDuration() { return duration; }
    public String getTextualUploadDate() { return textualUploadDate; }
}
