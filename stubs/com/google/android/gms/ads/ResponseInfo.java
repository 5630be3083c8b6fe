/* Stand-in for Google Mobile Ads (not served here): ads never fill and are never shown. */
package com.google.android.gms.ads;

public final class ResponseInfo {
}
