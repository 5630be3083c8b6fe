/* Stand-in for Google Mobile Ads (not served here): ads never fill and are never shown. */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
