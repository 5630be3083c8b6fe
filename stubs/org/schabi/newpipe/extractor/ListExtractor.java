/* Stand-in for NewPipe Extractor (not served here): only the members Xplay calls, against the YouTube stand-in. */
package org.schabi.newpipe.extractor;

import java.util.List;

public abstract class ListExtractor<R extends InfoItem> {
    private ListExtractor() {}

    public static class InfoItemsPage<T extends InfoItem> {
        private final List<T> itemsList;
        private final Page nextPage;

        public InfoItemsPage(List<T> itemsList, Page nextPage, List<Throwable> errors) {
            this.itemsList = itemsList;
            this.nextPage = nextPage;
        }

        public List<T> getItems() { return itemsList; }
        public Page getNextPage() { return nextPage; }
    }
}
