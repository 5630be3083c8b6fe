/* Stand-in for NewPipe Extractor (not served here): only the members Xplay calls, against the YouTube stand-in. */
package org.schabi.newpipe.extractor;

public class Page {
    private final String url;
    private final String id;

    public Page(String url, String id) {
        this.url = url;
        this.id = id;
    }

    public String getUrl() { return url; }
    public String getId() { return id; }

    public static boolean isValid(Page page) {
        return page != null && page.url != null && !page.url.isEmpty();
    }
}
