/*
 * Loads remote images into ImageViews off the main thread, backed by an in-memory LRU cache keyed
 * by URL. A call to bind tags the view with its URL and clears it, then serves a cache hit at
 * once. Otherwise it downloads on a two-thread pool, decodes with power-of-two downsampling and
 * caches the result. The bitmap is posted back to the main thread only if the view still exists
 * and still carries the same URL tag.
 */
package com.leo.reproductor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class RemoteImages {
    private static final ExecutorService worker = Executors.newFixedThreadPool(2);
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The budget is in bytes because sizeOf returns each bitmap's allocation size, so eviction
     * starts once cached bitmaps total more than 8 MiB, however many there are.
     */
    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap bitmap) { return bitmap.getAllocationByteCount(); }
    };
    static void bind(ImageView view, String url) {
        // The tag is set before any early return, so a download still running for an earlier URL
        // finds a mismatched tag and leaves the view alone.
        view.setTag(url); view.setImageDrawable(null);
        if (url == null || url.isEmpty()) return;
        Bitmap cached = cache.get(url); if (cached != null) { view.setImageBitmap(cached); return; }
        // A weak reference lets the view be garbage-collected while its download is still running.
        final WeakReference<ImageView> reference = new WeakReference<>(view);
        worker.execute(() -> {
            HttpURLConnection connection = null;
            try {
                connection = DownloadManager.open(url);
                try (InputStream stream = connection.getInputStream(); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                    byte[] block = new byte[8192]; int read;
                    // Images larger than 2 MiB are not loaded
                    while ((read = stream.read(block)) != -1) { bytes.write(block, 0, read); if (bytes.size() > 2 * 1024 * 1024) return; }
                    byte[] raw = bytes.toByteArray();
                    // This first decode fills only outWidth and outHeight and allocates no pixels,
                    // so the sample size can be chosen before the real decode.
                    BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(raw, 0, raw.length, bounds);
                    // Downsample by powers of two until the image fits within 1280x720
                    BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 1;
                    while (bounds.outWidth / options.inSampleSize > 1280 || bounds.outHeight / options.inSampleSize > 720) options.inSampleSize *= 2;
                    // For example, a 4000x3000 source goes from 1 to 2 (2000 > 1280), then 4 (750
                    // > 720), then 8 (500x375), and it decodes at one eighth size.
                    Bitmap decoded = BitmapFactory.decodeByteArray(raw, 0, raw.length, options);
                    if (decoded == null) return;
                    cache.put(url, decoded);
                    // Views can be rebound to another URL before the download finishes, so the tag
                    // check keeps a stale bitmap out of a reused view.
                    main.post(() -> { ImageView image = reference.get(); if (image != null && url.equals(image.getTag())) image.setImageBitmap(decoded); });
                }
            } catch (Exception ignored) {} finally { if (connection != null) connection.disconnect(); }
        });
    }
}
