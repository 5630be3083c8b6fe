/*
 * Loads track artwork off the main thread, decoded at roughly the target view's size, and keeps
 * the bitmaps in a shared memory cache keyed by artwork key and size. bind() hands a cache hit to
 * the view synchronously. On a miss it decodes via load() on a two-thread pool, caches the bitmap
 * and posts it to the main thread. The bitmap is delivered only if the view has not been
 * garbage-collected by then.
 */
package com.leo.reproductor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class ArtworkRepository {
    private static final ExecutorService worker = Executors.newFixedThreadPool(2);
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The 8 MiB budget is counted in each bitmap's allocation bytes, so entries are evicted by
     * memory use rather than by count.
     */
    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap bitmap) { return bitmap.getAllocationByteCount(); }
    };

    private ArtworkRepository() {}

    static void bind(XplayArtwork view, MediaTrack track) {
        if (track.artworkUri == null) return;
        String key = track.artworkKey();
        // Uses the laid-out width or the layout-params width. Before layout with WRAP_CONTENT or
        // MATCH_PARENT params both are non-positive, so 512 is used.
        int size = Math.max(view.getWidth(), view.getLayoutParams() == null ? 0 : view.getLayoutParams().width);
        if (size <= 0) size = 512;
        // The size is part of the key, so the same artwork bound at two sizes is decoded and
        // cached twice.
        String cacheKey = key + "@" + size;
        Bitmap cached = cache.get(cacheKey);
        if (cached != null) {
            view.acceptArtwork(key, cached);
            return;
        }
        Context context = view.getContext().getApplicationContext();
        // A weak reference lets a discarded view be collected during the decode; the bitmap is
        // still cached even if the view is gone.
        WeakReference<XplayArtwork> reference = new WeakReference<>(view);
        int target = size;
        worker.execute(() -> {
            Bitmap bitmap = load(context, track.artworkUri, target);
            if (bitmap == null) return;
            cache.put(cacheKey, bitmap);
            main.post(() -> {
                XplayArtwork artwork = reference.get();
                if (artwork != null) artwork.acceptArtwork(key, bitmap);
            });
        });
    }

    private static Bitmap load(Context context, Uri uri, int size) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // The first pass reads only the dimensions and consumes its stream, so the URI is
            // opened again for the real decode.
            try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(stream, null, bounds);
            }
            // Downsample by powers of two while the image stays at least the view's size
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // Example: a 2000×1500 image and size 512. Both halves are at least 512 (1000, 750),
            // so the sample size becomes 2. At 4 the width is 500, which is below 512, so decoding
            // happens at 2 and gives 1000×750.
            while (bounds.outWidth / (options.inSampleSize * 2) >= size
                    && bounds.outHeight / (options.inSampleSize * 2) >= size) options.inSampleSize *= 2;
            try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(stream, null, options);
            }
        } catch (Exception missing) {
            // Any failure, such as an unopenable URI or an undecodable stream, returns null, and
            // bind then leaves the view unchanged.
            return null;
        }
    }
}
