/*
 * Runs a YouTube search through NewPipe Extractor and turns one page of results into Video
 * records. search fetches the first page when page is null and a later page otherwise, and keeps
 * only stream items. It returns them in a Results along with the Page token for the next call, so
 * a caller pages by passing Results.next back in. Results and Video are plain holders with final
 * fields.
 */
package com.leo.reproductor;

import java.util.ArrayList;
import java.util.List;

import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.ServiceList;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandler;
import org.schabi.newpipe.extractor.search.SearchInfo;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

final class YouTubeSearchRepository {
    Results search(String query, Page page) throws Exception {
        // Runs on every search, so callers need no separate setup step before the extractor is
        // used.
        YouTubeRepository.init();
        StreamingService service = ServiceList.YouTube;
        SearchQueryHandler handler = service.getSearchQHFactory().fromQuery(query);
        List<InfoItem> items;
        Page next;
        // A null page means a new query, and getInfo returns the first results plus the token for
        // the second page. Any other page asks getMoreItems for the items behind that token, using
        // a handler rebuilt from the same query string.
        if (page == null) {
            SearchInfo info = SearchInfo.getInfo(service, handler);
            items = info.getRelatedItems();
            next = info.getNextPage();
        } else {
            ListExtractor.InfoItemsPage<InfoItem> more = SearchInfo.getMoreItems(service, handler, page);
            items = more.getItems();
            next = more.getNextPage();
        }
        List<Video> videos = new ArrayList<>();
        for (InfoItem item : items) {
            // Only StreamInfoItem carries uploader, upload date and duration, so other item kinds
            // are skipped. The returned list can therefore be shorter than the page, or empty.
            if (!(item instanceof StreamInfoItem)) continue;
            StreamInfoItem stream = (StreamInfoItem) item;
            // date is the upload date as display text, not a timestamp, and the thumbnail is
            // chosen by YouTubeRepository.thumbnail from the item's image list.
            videos.add(new Video(stream.getUrl(), stream.getName(), stream.getUploaderName(),
                    YouTubeRepository.thumbnail(stream.getThumbnails()), stream.getTextualUploadDate(),
                    stream.getDuration()));
        }
        return new Results(videos, next);
    }

    static final class Results {
        final List<Video> videos;
        /**
         * The token to pass as page on the following call; it comes straight from the extractor
         * and is null when no page follows.
         */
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
