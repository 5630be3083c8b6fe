/* Stand-in for Google's User Messaging Platform (not served here): consent updates succeed, no form is required. */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {
    private static final ConsentInformation consent = new StandInConsent();

    private UserMessagingPlatform() {}

    public static ConsentInformation getConsentInformation(Context context) {
        return consent;
    }

    public static void showPrivacyOptionsForm(Activity activity, OnConsentFormDismissedListener listener) {
        new Handler(Looper.getMainLooper()).post(() ->
                listener.onConsentFormDismissed(new FormError(3, "No hay un formulario de privacidad")));
    }

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }

    private static final class StandInConsent implements ConsentInformation {
        private PrivacyOptionsRequirementStatus status = PrivacyOptionsRequirementStatus.UNKNOWN;

        /**
         * Unlike the real SDK, which asks Google's servers and can call the failure listener, this
         * stub never fails: it posts success to the main thread and sets NOT_REQUIRED.
         */
        @Override public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
                                                       OnConsentInfoUpdateSuccessListener success,
                                                       OnConsentInfoUpdateFailureListener failure) {
            new Handler(Looper.getMainLooper()).post(() -> {
                status = PrivacyOptionsRequirementStatus.NOT_REQUIRED;
                success.onConsentInfoUpdateSuccess();
            });
        }

        @Override public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
            return status;
        }
    }
}
