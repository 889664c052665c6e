// Stand-in for the Moloco SDK's entry point: init with an app key, ads for known ad units, bid tokens. Callbacks come on the main looper.
package com.moloco.sdk.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class Moloco {

    public interface InitListener {
        /** error is null when the SDK is initialized. */
        void onInitialized(MolocoAdError.ErrorType error);
    }

    private static volatile String appKey;

    private Moloco() {
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static String getSdkVersion() {
        return "4.11.1";
    }

    public static void initialize(String appKey, InitListener listener) {
        post(() -> {
            if (TextUtils.isEmpty(appKey)) {
                listener.onInitialized(MolocoAdError.ErrorType.SDK_INIT_NO_APP_KEY);
            } else {
                Moloco.appKey = appKey;
                listener.onInitialized(null);
            }
        });
    }

    public static void createInterstitial(MediationInfo info, String adUnitId, String options, Function2<InterstitialAd, MolocoAdError.AdCreateError, Unit> callback) {
        create(adUnitId, "interstitial_", InterstitialAd::new, callback);
    }

    public static void createRewardedInterstitial(MediationInfo info, String adUnitId, String options, Function2<RewardedInterstitialAd, MolocoAdError.AdCreateError, Unit> callback) {
        create(adUnitId, "rewarded_", RewardedInterstitialAd::new, callback);
    }

    public static void createNativeAd(MediationInfo info, String adUnitId, String options, Function2<NativeAd, MolocoAdError.AdCreateError, Unit> callback) {
        create(adUnitId, "native_", NativeAd::new, callback);
    }

    /** The app's ad units of a format are named by the format: "interstitial_...", "rewarded_...", "native_...". */
    private static <T> void create(String adUnitId, String format, Function<String, T> make, Function2<T, MolocoAdError.AdCreateError, Unit> callback) {
        MolocoAdError.AdCreateError error = appKey == null ? MolocoAdError.AdCreateError.SDK_NOT_INITIALIZED
                : adUnitId == null || !adUnitId.startsWith(format) ? MolocoAdError.AdCreateError.UNKNOWN_AD_UNIT : null;
        T ad = error == null ? make.apply(adUnitId) : null;
        post(() -> callback.invoke(ad, error));
    }

    /** The token names the mediation, the app key and the app's package; an app without a package name gets an empty one. */
    public static void getBidToken(MediationInfo info, Context context, MolocoBidTokenListener listener) {
        post(() -> {
            if (context == null || appKey == null) {
                listener.onBidTokenResult(null, MolocoAdError.ErrorType.BID_TOKEN_FAILED);
                return;
            }
            String token = Base64.encodeToString(
                    (info.getName() + ":" + appKey + ":" + context.getPackageName()).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            listener.onBidTokenResult(token, null);
        });
    }
}
