/*
 * Stand-in's own part (no NewPipe Extractor counterpart): what the real library's YouTube extractors do,
 * done against the YouTube stand-in. It reads the catalog "catalog.json" through the Downloader given to
 * NewPipe.init, at the address of the system property "xplay.youtube.base"; stream and thumbnail files
 * are named relative to that address.
 */
package org.schabi.newpipe.extractor.stream;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.exceptions.ContentNotAvailableException;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.exceptions.ParsingException;

/**
 * Answers searches and video lookups from one JSON catalog fetched on each call, rather than from
 * YouTube's pages as the library's extractors do; info finds the video by its link's id and lists
 * every other catalog entry as related.
 */
public final class YouTubeCatalog {
    private YouTubeCatalog() {}

    /** The videos whose title and channel hold every word of the query, in catalog order. */
    public static List<InfoItem> search(String query) throws IOException, ExtractionException {
        String base = base();
        JSONArray videos = videos(base);
        List<InfoItem> found = new ArrayList<>();
        try {
            for (int i = 0; i < videos.length(); i++) {
                JSONObject video = videos.getJSONObject(i);
                String text = (video.getString("title") + " " + video.getString("channel")).toLowerCase(Locale.ROOT);
                boolean all = true;
                // Each query word must appear as a plain substring of the lower-cased title and
                // channel, with no paging, unlike the library's server-side search; a blank query
                // splits to one empty word, which every video contains.
                for (String word : query.toLowerCase(Locale.ROOT).trim().split("\\s+")) all &= text.contains(word);
                if (all) found.add(item(base, video));
            }
        } catch (JSONException error) {
            throw new ParsingException("Could not parse the search results: " + error.getMessage());
        }
        return found;
    }

    public static String base() throws IOException {
        String base = System.getProperty("xplay.youtube.base", "");
        if (base.isEmpty()) throw new IOException("YouTube is not reachable");
        return base.endsWith("/") ? base : base + "/";
    }

    static StreamInfo info(String url) throws IOException, ExtractionException {
        String id = id(url);
        String base = base();
        JSONArray videos = videos(base);
        StreamInfo info = null;
        try {
            for (int i = 0; i < videos.length(); i++) {
                JSONObject video = videos.getJSONObject(i);
                if (!id.equals(video.getString("id"))) continue;
                info = new StreamInfo();
                info.name = video.getString("title");
                info.uploaderName = video.getString("channel");
                // The channel link is built from the channel name with whitespace removed, where
                // the library reads the real channel address.
                info.uploaderUrl = "https://www.youtube.com/@" + info.uploaderName.replaceAll("\\s", "");
                info.duration = video.optLong("duration", -1);
                info.thumbnails = images(base, video);
                JSONArray streams = video.getJSONArray("streams");
                for (int s = 0; s < streams.length(); s++) {
                    JSONObject stream = streams.getJSONObject(s);
                    MediaFormat format = null;
                    for (MediaFormat known : MediaFormat.values()) {
                        if (known.name().equals(stream.optString("format"))) format = known;
                    }
                    int itag = stream.getInt("itag");
                    String content = base + stream.getString("file");
                    if (stream.has("bitrate")) {
                        info.audioStreams.add(new AudioStream(String.valueOf(itag), content, format,
                                stream.getInt("bitrate")));
                    } else {
                        boolean videoOnly = stream.optBoolean("videoOnly");
                        (videoOnly ? info.videoOnlyStreams : info.videoStreams).add(new VideoStream(
                                String.valueOf(itag), content, format, stream.getString("resolution"), videoOnly, itag));
                    }
                }
            }
            if (info == null) throw new ContentNotAvailableException("This video is not available");
            for (int i = 0; i < videos.length(); i++) {
                JSONObject video = videos.getJSONObject(i);
                if (!id.equals(video.getString("id"))) info.relatedItems.add(item(base, video));
            }
        } catch (JSONException error) {
            throw new ParsingException("Could not parse the video: " + error.getMessage());
        }
        return info;
    }

    private static JSONArray videos(String base) throws IOException, ExtractionException {
        if (NewPipe.getDownloader() == null) throw new IllegalStateException("NewPipe.init was not called");
        Response response = NewPipe.getDownloader().get(base + "catalog.json");
        if (response.responseCode() != 200) throw new ExtractionException("HTTP " + response.responseCode());
        try {
            return new JSONObject(response.responseBody()).getJSONArray("videos");
        } catch (JSONException error) {
            throw new ParsingException("Could not parse the answer: " + error.getMessage());
        }
    }

    private static StreamInfoItem item(String base, JSONObject video) throws JSONException {
        return new StreamInfoItem("https://www.youtube.com/watch?v=" + video.getString("id"), video.getString("title"),
                images(base, video), video.getString("channel"), video.optLong("duration", -1),
                video.has("date") ? video.getString("date") : null);
    }

    private static List<Image> images(String base, JSONObject video) throws JSONException {
        List<Image> images = new ArrayList<>();
        JSONArray thumbnails = video.optJSONArray("thumbnails");
        for (int i = 0; thumbnails != null && i < thumbnails.length(); i++) {
            JSONObject image = thumbnails.getJSONObject(i);
            images.add(new Image(base + image.getString("file"), image.optInt("height", -1), image.optInt("width", -1),
                    Image.ResolutionLevel.UNKNOWN));
        }
        return images;
    }

    private static String id(String url) throws ParsingException {
        try {
            URI uri = new URI(url == null ? "" : url.trim());
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
            String path = uri.getPath() == null ? "" : uri.getPath();
            String id = null;
            if (host.equals("youtu.be")) id = path.substring(1);
            else if (host.equals("youtube.com") || host.endsWith(".youtube.com")) {
                if (path.equals("/watch") && uri.getRawQuery() != null) {
                    for (String part : uri.getRawQuery().split("&")) if (part.startsWith("v=")) id = part.substring(2);
                } else if (path.startsWith("/shorts/")) id = path.substring(8);
            }
            if (id != null && id.matches("[A-Za-z0-9_-]{11}")) return id;
        } catch (URISyntaxException | IndexOutOfBoundsException ignored) {
            // Not a link: answered below.
        }
        throw new ParsingException("Not a YouTube video link: " + url);
    }
}
