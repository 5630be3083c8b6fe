/* Stand-in for NewPipe Extractor (not served here): only the members Xplay calls, against the YouTube stand-in. */
package org.schabi.newpipe.extractor;

public class Image {
    public enum ResolutionLevel { HIGH, MEDIUM, LOW, UNKNOWN }

    private final String url;
    private final int height;
    private final int width;

    public Image(String url, int height, int width, ResolutionLevel estimatedResolutionLevel) {
        this.url = url;
        this.height = height;
        this.width = width;
    }

    public String getUrl() { return url; }
    public int getHeight() { return height; }
    public int getWidth() { return width; }
}
