/*
 * Shows an app-open ad at most once per process, behind a cancelable loading dialog. A call to
 * start registers lifecycle callbacks, a 12-second timeout and the ads initialization, all sharing
 * one finished flag and one finish runnable. The flow ends when the host pauses or is destroyed,
 * the timeout fires, the ad fails to load or show, or the ad is dismissed. The static status
 * string records the outcome as one of "loading", "timeout", "loaded",
 * "loaded_after_loading_screen", "shown", "dismissed", or a "load_failed:" or "show_failed:"
 * message.
 */
package com.leo.reproductor;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.TextView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

final class StartupAdGate {
    static String status = "not_started";
    /**
     * This flag is static and never reset, so only the first call in a process gets past the
     * guard, even if the flow later fails or times out.
     */
    private static boolean attempted;

    static void start(Activity host) {
        if (attempted || host.isFinishing() || host.isDestroyed()) {
            return;
        }
        attempted = true;
        status = "loading";
        long startedAt = SystemClock.elapsedRealtime();
        Log.i("XplayAds", "App open loading screen started");
        Dialog loadingDialog = new Dialog(host);
        TextView loadingView = new TextView(host);
        loadingView.setText("Cargando Xplay…");
        loadingView.setPadding(48, 48, 48, 48);
        loadingDialog.setContentView(loadingView);
        loadingDialog.setCancelable(true);
        loadingDialog.show();
        Handler handler = new Handler(Looper.getMainLooper());
        // Single-element arrays let the lambdas and callbacks change shared state, because
        // captured locals must be effectively final.
        boolean[] finished = new boolean[1];
        Application.ActivityLifecycleCallbacks[] callbacks = new Application.ActivityLifecycleCallbacks[1];
        Runnable finish = () -> {
            finished[0] = true;
            // Only a status still at "loading" becomes "timeout", so a load or show failure
            // reported earlier is not overwritten.
            if ("loading".equals(status)) {
                status = "timeout";
            }
            Log.i(
                "XplayAds",
                "App open loading finished after "
                    + (SystemClock.elapsedRealtime() - startedAt)
                    + " ms: "
                    + status
            );
            // finish can run several times, for example on pause and again on destroy. A later run
            // finds the dialog gone and the callbacks null, so it only logs.
            if (!host.isDestroyed() && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            if (callbacks[0] != null) {
                host.getApplication().unregisterActivityLifecycleCallbacks(callbacks[0]);
                // Nulling the slot after unregistering keeps a repeated finish from unregistering
                // the same callbacks twice.
                callbacks[0] = null;
            }
        };
        callbacks[0] = new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityPaused(Activity activity) {
                // Callbacks are application-wide, so every event is filtered to the host activity.
                if (activity == host) {
                    finish.run();
                }
            }

            @Override public void onActivityDestroyed(Activity activity) {
                if (activity == host) {
                    finish.run();
                }
            }

            @Override public void onActivityCreated(Activity activity, Bundle state) {}
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
        };
        host.getApplication().registerActivityLifecycleCallbacks(callbacks[0]);
        // Cancelling only sets the flag. The pending timeout still runs finish later, which
        // unregisters the callbacks and records "timeout" if nothing else set a status.
        loadingDialog.setOnCancelListener(dialog -> finished[0] = true);
        // The 12000 ms timeout bounds how long the loading screen waits for initialization and
        // loading together.
        handler.postDelayed(finish, 12000);
        AdBannerSlot.initialize(host.getApplication(), () -> {
            // Initialization may complete after the gate has already closed, and in that case no
            // ad is requested.
            if (finished[0] || host.isDestroyed() || host.isFinishing()) {
                return;
            }
            AppOpenAd.load(
                host,
                "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                AdBannerSlot.request(),
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override public void onAdLoaded(AppOpenAd ad) {
                        status = "loaded";
                        Log.i("XplayAds", "App open loaded: " + ad.getResponseInfo());
                        // The ad arrived after the loading screen closed, so it is not shown. The
                        // status is marked and finish runs again to clean up.
                        if (finished[0] || host.isDestroyed() || host.isFinishing() || !loadingDialog.isShowing()) {
                            status = "loaded_after_loading_screen";
                            finish.run();
                            return;
                        }
                        // With the ad about to show, the timeout is cancelled. From here,
                        // dismissal, a show failure, or a pause or destroy of the host ends the
                        // flow.
                        handler.removeCallbacks(finish);
                        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override public void onAdDismissedFullScreenContent() {
                                status = "dismissed";
                                finish.run();
                            }

                            @Override public void onAdFailedToShowFullScreenContent(AdError error) {
                                status = "show_failed: " + error;
                                Log.w("XplayAds", error.toString());
                                finish.run();
                            }

                            // Showing does not finish the flow. The dialog and callbacks stay
                            // until dismissal or failure.
                            @Override public void onAdShowedFullScreenContent() {
                                status = "shown";
                                Log.i("XplayAds", "App open shown");
                            }
                        });
                        ad.show(host);
                    }

                    @Override public void onAdFailedToLoad(LoadAdError error) {
                        status = "load_failed: " + error;
                        Log.w("XplayAds", "App open failed: " + error);
                        // The timeout is cancelled because finish runs right away on a load
                        // failure.
                        handler.removeCallbacks(finish);
                        finish.run();
                    }
                }
            );
        });
    }
}
