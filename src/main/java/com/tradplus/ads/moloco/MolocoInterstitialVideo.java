/*
 * Adapts a Moloco rewarded interstitial to the framework's reward adapter contract, loading the
 * same way as the plain interstitial: read serverExtras, start the SDK through MolocoInitManager,
 * create the ad, then load it with the bid payload. The difference is reward handling. showAd
 * clears hasGrantedReward, the SDK's onUserRewarded sets it, and onAdHidden pays the reward when
 * that flag or alwaysRewardUser is true, before ending the video and closing. getBiddingToken
 * follows the same init-then-token path and answers through the listener it is given.
 */
package com.tradplus.ads.moloco;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.moloco.sdk.publisher.AdLoad;
import com.moloco.sdk.publisher.MediationInfo;
import com.moloco.sdk.publisher.Moloco;
import com.moloco.sdk.publisher.MolocoAd;
import com.moloco.sdk.publisher.MolocoAdError;
import com.moloco.sdk.publisher.MolocoBidTokenListener;
import com.moloco.sdk.publisher.RewardedInterstitialAd;
import com.moloco.sdk.publisher.RewardedInterstitialAdShowListener;
import com.tradplus.ads.adapter.ErrorUtil;
import com.tradplus.ads.base.adapter.TPBaseAdapter;
import com.tradplus.ads.base.adapter.TPInitMediation;
import com.tradplus.ads.base.adapter.reward.TPRewardAdapter;
import com.tradplus.ads.base.common.TPError;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public class MolocoInterstitialVideo extends TPRewardAdapter {

    /**
     * Set in onUserRewarded. Each show starts it at false.
     */
    private boolean hasGrantedReward = false;
    /**
     * Taken only from the "always_reward" server setting at load; when true the user is rewarded
     * on close even if the SDK never reported a reward. A missing or empty setting keeps the
     * previous value, which starts false.
     */
    private boolean alwaysRewardUser;
    private RewardedInterstitialAd rewardedAd;
    private String mName;
    private String mPlacementId;
    /**
     * Passed to load; keeps an earlier value when a later serverExtras has no non-empty payload.
     */
    private String serverBiddingAdm;
    private static final String TAG = "MolocoRewardVideo";

    @Override
    public void loadCustomAd(Context context, Map<String, Object> localExtras, Map<String, String> serverExtras) {
        // Without a load listener no outcome could be reported, so the whole load is skipped.
        if (mLoadAdapterListener == null) {
            return;
        }
        if (serverExtras != null && serverExtras.size() > 0) {
            mPlacementId = serverExtras.get("placementId");
            String bidPayload = serverExtras.get("Bidding-Payload");
            if (!TextUtils.isEmpty(bidPayload)) {
                serverBiddingAdm = bidPayload;
            }
            // The text is read as an integer and only 1 turns the flag on: "1" gives true, while
            // "0" or "2" give false.
            if (!TextUtils.isEmpty(serverExtras.get("always_reward"))) {
                int value = Integer.parseInt(serverExtras.get("always_reward"));
                alwaysRewardUser = (value == 1);
            }
            if (serverExtras.containsKey("name")) {
                mName = serverExtras.get("name");
            }
        }

        // The ad is only created after the shared init succeeds; an init failure becomes a load
        // failure with the init manager's code and message.
        MolocoInitManager.getInstance().initSDK(context, localExtras, serverExtras, new TPInitMediation.InitCallback() {
            @Override
            public void onSuccess() {
                requestRewardVideo();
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

    private void requestRewardVideo() {
        // The SDK first creates the ad object through this callback, and only a non-null one is
        // loaded; either stage can end with loadAdapterLoadFailed.
        Function2<RewardedInterstitialAd, MolocoAdError.AdCreateError, Unit> callback = (rewardedAd, createError) -> {
            if (rewardedAd == null) {
                Log.i(TAG, "loadFailed: ");
                if (mLoadAdapterListener != null) {
                    TPError tPError = new TPError("Third-party network failed to provide an ad.");
                    // The numeric code is turned into text by concatenation, so 3 becomes "3".
                    tPError.setErrorCode("" + createError.getErrorCode());
                    tPError.setErrorMessage(createError.getDescription());
                    mLoadAdapterListener.loadAdapterLoadFailed(tPError);
                }
            } else {
                // Qualified with the outer class because the lambda parameter hides the field of
                // the same name.
                MolocoInterstitialVideo.this.rewardedAd = rewardedAd;
                AdLoad.Listener adLoadListener = new AdLoad.Listener() {
                    @Override
                    public void onAdLoadSuccess(MolocoAd molocoAd) {
                        Log.i(TAG, "onAdLoadSuccess: ");
                        if (mLoadAdapterListener != null) {
                            // Registered with the base adapter before the loaded callback fires.
                            setNetworkObjectAd(rewardedAd);
                            mLoadAdapterListener.loadAdapterLoaded(null);
                        }
                    }

                    @Override
                    public void onAdLoadFailed(MolocoAdError molocoAdError) {
                        Log.i(TAG, "onAdLoadFailed: ");
                        TPError tPError = new TPError("Third-party network failed to provide an ad.");
                        // With no error type the failure still goes out, carrying only the default
                        // message.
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
                rewardedAd.load(serverBiddingAdm, adLoadListener);
            }
            // A Kotlin Function2 must return Unit, so the lambda returns its singleton.
            return Unit.INSTANCE;
        };
        MediationInfo info = new MediationInfo("TRADPLUS");
        // The third argument is null; the created ad or error arrives later through callback.
        Moloco.createRewardedInterstitial(info, mPlacementId, null, callback);
    }

    @Override
    public boolean isReady() {
        // True only once the SDK reports the content loaded, not just created.
        return rewardedAd != null && rewardedAd.isLoaded();
    }

    @Override
    public void showAd() {
        // With no show listener nothing happens, not even an error report.
        if (mShowListener == null) {
            return;
        }
        TPError tpError = new TPError("Didn't find valid adv.Show Failed");
        if (rewardedAd == null) {
            if (mShowListener != null) {
                tpError.setErrorMessage("showFailed: rewardedAd == null");
                mShowListener.onAdVideoError(tpError);
            }
            return;
        }
        // Cleared before every show so a reward from an earlier show cannot be paid again at this
        // show's close.
        hasGrantedReward = false;
        rewardedAd.show(adShowListener);
    }

    @Override
    public void clean() {
        if (rewardedAd != null) {
            // Destroying and clearing the field makes isReady false until the next successful
            // create.
            rewardedAd.destroy();
            rewardedAd = null;
        }
    }

    @Override
    public String getNetworkName() {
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
     * One instance serves every show. onUserRewarded only records the reward, and payment is left
     * to onAdHidden so it happens once, at close.
     */
    private final RewardedInterstitialAdShowListener adShowListener = new RewardedInterstitialAdShowListener() {
        @Override
        public void onUserRewarded(MolocoAd molocoAd) {
            hasGrantedReward = true;
            Log.i(TAG, "onUserRewarded: ");
        }

        // Video start and completion are not forwarded here; start is reported from
        // onAdShowSuccess and the end from onAdHidden.
        @Override
        public void onRewardedVideoStarted(MolocoAd molocoAd) {
        }

        @Override
        public void onRewardedVideoCompleted(MolocoAd molocoAd) {
        }

        @Override
        public void onAdShowSuccess(MolocoAd molocoAd) {
            Log.i(TAG, "onAdShowSuccess: ");
            if (mShowListener != null) {
                mShowListener.onAdShown();
                // Shown and video start are reported together, since no separate start event is
                // forwarded.
                mShowListener.onAdVideoStart();
            }
        }

        @Override
        public void onAdShowFailed(MolocoAdError molocoAdError) {
            Log.i(TAG, "onAdShowFailed: ");
            TPError tpError = new TPError("Didn't find valid adv.Show Failed");
            // Code and description are copied only when an error type is present; otherwise just
            // the default message is sent.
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
                // The reward is paid before the end and close calls. With hasGrantedReward false
                // and alwaysRewardUser true, onReward still fires; with both false it is skipped
                // and only end and close are sent.
                if (hasGrantedReward || alwaysRewardUser) {
                    mShowListener.onReward();
                }
                mShowListener.onAdVideoEnd();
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
                        // A token is requested only after init succeeds; each path answers either
                        // with a token or through ErrorUtil.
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
