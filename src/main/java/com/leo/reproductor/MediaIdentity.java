/*
 * Builds a stable key for a media URI that stays the same for one MediaStore item however its path
 * is spelled.
 */
package com.leo.reproductor;

import android.content.ContentResolver;
import android.net.Uri;

final class MediaIdentity {
    static String key(Uri uri) {
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                || !"media".equals(uri.getAuthority())) return uri.toString();
        String id = uri.getLastPathSegment();
        if (id == null || !id.matches("[0-9]+")) return uri.toString();
        String volume = uri.getPath().contains("/internal/") ? "internal" : "external";
        return "media:" + volume + ":" + id;
    }
}
