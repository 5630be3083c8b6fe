/* Stand-in for NewPipe Extractor (not served here): only the members Xplay calls, against the YouTube stand-in. */
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandlerFactory;

public class StreamingService {
    private final SearchQueryHandlerFactory searchQHFactory = new SearchQueryHandlerFactory();

    StreamingService() {}

    public SearchQueryHandlerFactory getSearchQHFactory() {
        return searchQHFactory;
    }
}
