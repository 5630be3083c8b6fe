/* Stand-in for NewPipe Extractor (not served here): only the members Xplay calls, against the YouTube stand-in. */
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.downloader.Downloader;

public final class NewPipe {
    private static Downloader downloader;

    private NewPipe() {}

    /**
     * Only stores the downloader; the library's init also sets a default localization.
     */
    public static void init(Downloader d) {
        downloader = d;
    }

    public static Downloader getDownloader() {
        return downloader;
    }
}
