/*
 * Creates the banner ad view and starts the Mobile Ads SDK, posting every callback to the main
 * thread. create() sets up an AdView in the screen's surface color and hands initialize() a
 * callback that loads a request from request(). initialize() posts the callback at once when the
 * static flag is set. Otherwise it calls the SDK and posts the callback from the SDK's completion
 * listener, which also sets the flag.
 */
package com.leo.reproductor;

import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

/** Banner slot and Mobile Ads start-up shared by the screens; every request is non-personalized. */
final class AdBannerSlot {
    /**
     * Set only inside the SDK completion listener, so calls that arrive before the first
     * completion still go through MobileAds.initialize.
     */
    private static boolean initialized;

    private AdBannerSlot() {}

    static void initialize(Application application, Runnable ready) {
        Handler main = new Handler(Looper.getMainLooper());
        if (initialized) {
            // Posted rather than run inline, so callers get ready asynchronously on the main
            // thread in both branches.
            main.post(ready);
            return;
        }
        MobileAds.initialize(application, status -> {
            initialized = true;
            main.post(ready);
        });
    }

    static AdRequest request() {
        Bundle extras = new Bundle();
        // The extras bundle is attached through the AdMob adapter class, so every request built
        // here carries it.
        extras.putString("npa", "1");
        return new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
    }

    static View create(XplayScreen screen) {
        AdView banner = new AdView(screen.activity);
        banner.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/YYYYYYYYYY");
        banner.setAdSize(AdSize.BANNER);
        banner.setBackgroundColor(screen.colors.surface);
        // The view is returned at once and stays empty until initialization completes and the
        // posted loadAd runs.
        initialize(screen.activity.getApplication(), () -> banner.loadAd(request()));
        return banner;
    }
}
