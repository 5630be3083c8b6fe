/* Stand-in for NewPipe Extractor (not served here): only the members Xplay calls, against the YouTube stand-in. */
package org.schabi.newpipe.extractor.linkhandler;

import org.schabi.newpipe.extractor.exceptions.ParsingException;

public class SearchQueryHandlerFactory {
    public SearchQueryHandler fromQuery(String query) throws ParsingException {
        if (query == null) throw new ParsingException("No query");
        return new SearchQueryHandler(query);
    }
}
