/* Stand-in for NewPipe Extractor (not served here): only the members Xplay calls. */
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.InfoItem;

public class StreamInfoItem extends InfoItem {
    public String getUploaderName() { return ""; }
}
