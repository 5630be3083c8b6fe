/* Stand-in for NewPipe Extractor (not served here): only the members Xplay calls, against the YouTube stand-in. */
package org.schabi.newpipe.extractor.stream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;

/**
 * Holds a video's metadata and stream lists, filled in by code in this package; unlike NewPipe
 * Extractor, getInfo looks the URL up in YouTubeCatalog rather than downloading and parsing the
 * page.
 */
public class StreamInfo {
    String name;
    String uploaderName;
    String uploaderUrl;
    long duration;
    List<Image> thumbnails = new ArrayList<>();
    final List<InfoItem> relatedItems = new ArrayList<>();
    final List<VideoStream> videoStreams = new ArrayList<>();
    final List<VideoStream> videoOnlyStreams = new ArrayList<>();
    final List<AudioStream> audioStreams = new ArrayList<>();

    StreamInfo() {}

    public static StreamInfo getInfo(String url) throws IOException, ExtractionException {
        return YouTubeCatalog.info(url);
    }

    public String getName() { return name; }
    public String getUploaderName() { return uploaderName; }
    public String getUploaderUrl() { return uploaderUrl; }
    public List<Image> getThumbnails() { return thumbnails; }
    public long getDuration() { return duration; }
    public List<InfoItem> getRelatedItems() { return relatedItems; }
    public List<VideoStream> getVideoStreams() { return videoStreams; }
    public List<VideoStream> getVideoOnlyStreams() { return videoOnlyStreams; }
    public List<AudioStream> getAudioStreams() { return audioStreams; }
}
