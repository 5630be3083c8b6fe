/* Stand-in for NewPipe Extractor (not served here): only the members Xplay calls. */
package org.schabi.newpipe.extractor;

import java.util.List;

public class InfoItem {
    public String getUrl() { return ""; }
    public String getName() { return ""; }
    public List<Image> getThumbnails() { return List.of(); }
}
