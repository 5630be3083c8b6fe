/* Stand-in for NewPipe Extractor (not served here): only the members Xplay calls, against the YouTube stand-in. */
package org.schabi.newpipe.extractor.search;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.ListExtractor.InfoItemsPage;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.exceptions.ParsingException;
import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandler;
import org.schabi.newpipe.extractor.stream.YouTubeCatalog;

public class SearchInfo {
    private static final int PAGE_SIZE = 10;

    private final List<InfoItem> relatedItems;
    private final Page nextPage;

    private SearchInfo(InfoItemsPage<InfoItem> page) {
        relatedItems = page.getItems();
        nextPage = page.getNextPage();
    }

    /**
     * Unlike the real library, which runs the service's search extractor over the network, this
     * stub ignores the service argument. It pages through YouTubeCatalog.search ten items at a
     * time, using the offset as the page id.
     */
    public static SearchInfo getInfo(StreamingService service, SearchQueryHandler query)
            throws ExtractionException, IOException {
        return new SearchInfo(page(query, 0));
    }

    public static InfoItemsPage<InfoItem> getMoreItems(StreamingService service, SearchQueryHandler query, Page page)
            throws IOException, ExtractionException {
        if (!Page.isValid(page)) throw new IllegalArgumentException("Page doesn't contain an URL");
        try {
            return page(query, Integer.parseInt(page.getId()));
        } catch (NumberFormatException error) {
            throw new ParsingException("Unknown page: " + page.getId());
        }
    }

    public List<InfoItem> getRelatedItems() { return relatedItems; }
    public Page getNextPage() { return nextPage; }

    /** The matches from offset on, PAGE_SIZE at a time; the next Page carries the following offset. */
    private static InfoItemsPage<InfoItem> page(SearchQueryHandler query, int offset)
            throws IOException, ExtractionException {
        List<InfoItem> found = YouTubeCatalog.search(query.getSearchString());
        int end = Math.min(found.size(), offset + PAGE_SIZE);
        List<InfoItem> items = new ArrayList<>(found.subList(Math.min(offset, end), end));
        Page next = end < found.size() ? new Page(YouTubeCatalog.base() + "catalog.json", String.valueOf(end)) : null;
        return new InfoItemsPage<>(items, next, Collections.emptyList());
    }
}
