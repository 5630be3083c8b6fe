/* Stand-in for NewPipe Extractor (not served here): only the members Xplay calls. */
package org.schabi.newpipe.extractor.stream;

import java.util.List;

import org.schabi.newpipe.extractor.InfoItem;

public class StreamInfo {
    public String getUploaderUrl() { return ""; }
    public List<InfoItem> getRelatedItems() { return List.of(); }
}
