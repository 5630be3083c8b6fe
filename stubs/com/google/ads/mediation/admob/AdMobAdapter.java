/* Stand-in for Google Mobile Ads (not served here): ads never fill and are never shown. */
package com.google.ads.mediation.admob;

/** The key under which an AdRequest carries AdMob's own extras (such as npa). */
public final class AdMobAdapter {
}
