/* Stand-in for NewPipe Extractor (not served here): only the members Xplay calls. */
package org.schabi.newpipe.extractor;

public class Page {
    public static boolean isValid(Page page) {
        return page != null;
    }
}
