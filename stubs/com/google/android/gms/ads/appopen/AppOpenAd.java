/* Stand-in for Google Mobile Ads (not served here): ads never fill and are never shown. */
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;

/** No app-open ad ever loads here: every load ends in onAdFailedToLoad, on the main thread. */
public abstract class AppOpenAd {
    public static void load(Context context, String adUnitId, AdRequest request, AppOpenAdLoadCallback callback) {
        // Unlike the SDK, the unit id and request are ignored and nothing is fetched; 3 is the
        // SDK's no-fill error code.
        new Handler(Looper.getMainLooper()).post(() ->
                callback.onAdFailedToLoad(new LoadAdError(3, "No fill.", "com.google.android.gms.ads")));
    }

    public abstract ResponseInfo getResponseInfo();
    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);
    public abstract void show(Activity activity);

    public abstract static class AppOpenAdLoadCallback {
        public void onAdLoaded(AppOpenAd ad) {}
        public void onAdFailedToLoad(LoadAdError error) {}
    }
}
