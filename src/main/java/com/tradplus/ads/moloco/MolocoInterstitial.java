/*
 * Adapts a Moloco interstitial to the mediation framework's interstitial adapter contract. Loading
 * reads the placement, an optional bid payload and a name from serverExtras, starts the SDK
 * through the shared MolocoInitManager, then creates an InterstitialAd and loads it, reporting the
 * outcome to mLoadAdapterListener. showAd uses the ad stored by that load, and the single
 * adShowListener field turns SDK show events into mShowListener calls. getBiddingToken runs its
 * own init-then-token path that answers through the listener it is given. clean destroys the ad so
 * that isReady turns false.
 */
package com.tradplus.ads.moloco;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.moloco.sdk.publisher.AdLoad;
import com.moloco.sdk.publisher.InterstitialAd;
import com.moloco.sdk.publisher.InterstitialAdShowListener;
import com.moloco.sdk.publisher.MediationInfo;
import com.moloco.sdk.publisher.Moloco;
import com.moloco.sdk.publisher.MolocoAd;
import com.moloco.sdk.publisher.MolocoAdError;
import com.moloco.sdk.publisher.MolocoBidTokenListener;
import com.tradplus.ads.adapter.ErrorUtil;
import com.tradplus.ads.base.adapter.TPBaseAdapter;
import com.tradplus.ads.base.adapter.TPInitMediation;
import com.tradplus.ads.base.adapter.interstitial.TPInterstitialAdapter;
import com.tradplus.ads.base.common.TPError;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public class MolocoInterstitial extends TPInterstitialAdapter {

    /**
     * Set as soon as the SDK's create callback hands back a non-null ad, before its content has
     * loaded; isReady, showAd and clean all read it.
     */
    private InterstitialAd interstitialAd;
    private String mName;
    private String mPlacementId;
    /**
     * Passed to load; keeps the value from an earlier load when a later serverExtras has no
     * non-empty payload, and is null if none ever arrived.
     */
    private String serverBiddingAdm;

    private static final String TAG = "MolocoInterstitial";

    @Override
    public void loadCustomAd(Context context, Map<String, Object> localExtras, Map<String, String> serverExtras) {
        // Without a load listener no outcome could be reported, so the whole load is skipped.
        if (mLoadAdapterListener == null) {
            return;
        }
        // A null or empty map leaves placement, payload and name as they were before this call.
        if (serverExtras != null && serverExtras.size() > 0) {
            mPlacementId = serverExtras.get("placementId");
            String bidPayload = serverExtras.get("Bidding-Payload");
            if (!TextUtils.isEmpty(bidPayload)) {
                serverBiddingAdm = bidPayload;
            }
            if (serverExtras.containsKey("name")) {
                mName = serverExtras.get("name");
            }
        }


        // The ad is only created after the shared init succeeds; an init failure becomes a load
        // failure carrying the init manager's code and message.
        MolocoInitManager.getInstance().initSDK(context, localExtras, serverExtras, new TPInitMediation.InitCallback() {
            @Override
            public void onSuccess() {
                requestInterstitial();
            }

            @Override
            public void onFailed(String error, String errorMsg) {
                if (mLoadAdapterListener != null) {
                    TPError tpError = new TPError("Third-party network SDK failed to init");
                    tpError.setErrorCode(error);
                    tpError.setErrorMessage(errorMsg);
                    mLoadAdapterListener.loadAdapterLoadFailed(tpError);
                }
            }
        });
    }

    private void requestInterstitial() {
        // The result comes in two stages: the SDK first creates the ad object through this
        // callback, and only a non-null one is then loaded with the bid payload. Either stage can
        // end the load with loadAdapterLoadFailed.
        Function2<InterstitialAd, MolocoAdError.AdCreateError, Unit> callback = (interstitialAd, createError) -> {
            if (interstitialAd == null) {
                Log.i(TAG, "loadFailed: ");
                if (mLoadAdapterListener != null) {
                    TPError tPError = new TPError("Third-party network failed to provide an ad.");
                    // The numeric code is turned into text by concatenation, so code 5 becomes
                    // "5".
                    tPError.setErrorCode("" + createError.getErrorCode());
                    tPError.setErrorMessage(createError.getDescription());
                    mLoadAdapterListener.loadAdapterLoadFailed(tPError);
                }
            } else {
                // Qualified with the outer class because the lambda parameter hides the field of
                // the same name.
                MolocoInterstitial.this.interstitialAd = interstitialAd;
                AdLoad.Listener adLoadListener = new AdLoad.Listener() {
                    @Override
                    public void onAdLoadSuccess(MolocoAd molocoAd) {
                        Log.i(TAG, "onAdLoadSuccess: ");
                        if (mLoadAdapterListener != null) {
                            // The SDK ad object is registered with the base adapter before the
                            // loaded callback fires.
                            setNetworkObjectAd(interstitialAd);
                            mLoadAdapterListener.loadAdapterLoaded(null);
                        }
                    }

                    @Override
                    public void onAdLoadFailed(MolocoAdError molocoAdError) {
                        Log.i(TAG, "onAdLoadFailed: ");
                        TPError tPError = new TPError("Third-party network failed to provide an ad.");
                        // With no error type the failure is still reported, but with only the
                        // default message and no code set here.
                        MolocoAdError.ErrorType errorType = molocoAdError.getErrorType();
                        if (errorType != null) {
                            int errorCode = errorType.getErrorCode();
                            String description = errorType.getDescription();
                            tPError.setErrorMessage(description);
                            tPError.setErrorCode("" + errorCode);
                            Log.i(TAG, "code :" + errorCode + ", message :" + description);
                        }
                        if (mLoadAdapterListener != null) {
                            mLoadAdapterListener.loadAdapterLoadFailed(tPError);
                        }
                    }
                };
                interstitialAd.load(serverBiddingAdm, adLoadListener);
            }
            // A Kotlin Function2 must return Unit, so the Java lambda returns its singleton.
            return Unit.INSTANCE;
        };
        MediationInfo info = new MediationInfo("TRADPLUS");
        // The third argument is null; the result arrives later through callback, not as a return
        // value.
        Moloco.createInterstitial(info, mPlacementId, null, callback);
    }

    @Override
    public boolean isReady() {
        // True only once the SDK reports the content loaded, not merely after the ad object was
        // created.
        return interstitialAd != null && interstitialAd.isLoaded();
    }

    @Override
    public void showAd() {
        // With no show listener nothing happens, not even an error report.
        if (mShowListener == null) {
            return;
        }
        TPError tpError = new TPError("Didn't find valid adv.Show Failed");
        if (interstitialAd == null) {
            if (mShowListener != null) {
                tpError.setErrorMessage("showFailed: rewardedAd == null");
                mShowListener.onAdVideoError(tpError);
            }
            return;
        }
        // Success or failure comes back through adShowListener rather than a return value.
        interstitialAd.show(adShowListener);
    }

    @Override
    public void clean() {
        // Destroying and clearing the field makes isReady false and sends a later showAd into its
        // error branch until the next successful create.
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
    }

    @Override
    public String getNetworkName() {
        // Null unless serverExtras carried a "name" key.
        return mName;
    }

    @Override
    public String getNetworkVersion() {
        return MolocoInitManager.getInstance().getNetworkVersionCode();
    }

    @Override
    public String getAdapterVersion() {
        return "82.16.9.0.1_4.11.1";
    }

    /**
     * One instance serves every show; each SDK event maps to one mShowListener call, skipped when
     * that listener is null.
     */
    private final InterstitialAdShowListener adShowListener = new InterstitialAdShowListener() {
        @Override
        public void onAdShowSuccess(MolocoAd molocoAd) {
            Log.i(TAG, "onAdShowSuccess: ");
            if (mShowListener != null) {
                mShowListener.onAdShown();
            }
        }

        @Override
        public void onAdShowFailed(MolocoAdError molocoAdError) {
            Log.i(TAG, "onAdShowFailed: ");
            TPError tpError = new TPError("Didn't find valid adv.Show Failed");
            // Same conversion as load failures: code and description are copied only when an error
            // type is present.
            MolocoAdError.ErrorType errorType = molocoAdError.getErrorType();
            if (errorType != null) {
                int errorCode = errorType.getErrorCode();
                String description = errorType.getDescription();
                tpError.setErrorMessage(description);
                tpError.setErrorCode("" + errorCode);
                Log.i(TAG, "code :" + errorCode + ", message :" + description);
            }
            if (mShowListener != null) {
                mShowListener.onAdVideoError(tpError);
            }
        }

        @Override
        public void onAdHidden(MolocoAd molocoAd) {
            Log.i(TAG, "onAdHidden: ");
            if (mShowListener != null) {
                mShowListener.onAdClosed();
            }
        }

        @Override
        public void onAdClicked(MolocoAd molocoAd) {
            Log.i(TAG, "onAdClicked: ");
            if (mShowListener != null) {
                mShowListener.onAdClicked();
            }
        }
    };

    @Override
    public void getBiddingToken(final Context context, Map<String, String> serverExtra, Map<String, Object> localExtras, TPBaseAdapter.OnS2STokenListener listener) {
        try {
            // Sets state on the shared manager before init starts.
            MolocoInitManager.getInstance().setInitState("2");
            MolocoInitManager.getInstance().initSDK(context, localExtras, serverExtra, new TPInitMediation.InitCallback() {
                @Override
                public void onSuccess() {
                    try {
                        // A token is requested only after init succeeds; each path then answers
                        // either with a token or through ErrorUtil.
                        Moloco.getBidToken(new MediationInfo("TRADPLUS"), context, new MolocoBidTokenListener() {
                            @Override
                            public void onBidTokenResult(String token, MolocoAdError.ErrorType errorType) {
                                if (errorType != null) {
                                    String description = errorType.getDescription();
                                    int errorCode = errorType.getErrorCode();
                                    Log.i(TAG, "onBidTokenResult errorCode: " + errorCode + ", description :" + description);
                                    ErrorUtil.biddingTokenError(listener, errorCode, description);
                                } else {
                                    Log.i(TAG, "onBidTokenResult: ");
                                    if (listener != null) {
                                        // A null or empty token is sent as "", with null as the
                                        // second argument.
                                        listener.onTokenResult(TextUtils.isEmpty(token) ? "" : token, null);
                                    }
                                }
                            }
                        });
                    } catch (Throwable e) {
                        ErrorUtil.biddingTokenError(listener, e);
                    }
                }

                @Override
                public void onFailed(String error, String errorMsg) {
                    ErrorUtil.biddingTokenError(listener, error, errorMsg);
                }
            });
        } catch (Throwable e) {
            // Catches anything thrown while starting init and reports it through the same error
            // helper.
            ErrorUtil.biddingTokenError(listener, e);
        }
    }
}
