/*
 * Connects the Moloco native ad SDK to the TradPlus native adapter callbacks. loadCustomAd copies
 * the placement id, bid payload, network name and image-download flag out of the extras into
 * fields. It then starts the SDK through the shared MolocoInitManager, and only on success does
 * requestNative create and load a Moloco NativeAd using that payload. A loaded ad is wrapped in
 * MolocoNativeAd and passed to downloadAndCallback. Every failure becomes a TPError sent to
 * mLoadAdapterListener. getBiddingToken runs its own init-then-token flow, and clean destroys the
 * NativeAd kept from the last create.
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
import com.moloco.sdk.publisher.NativeAd;
import com.tradplus.ads.adapter.ErrorUtil;
import com.tradplus.ads.base.adapter.TPBaseAdapter;
import com.tradplus.ads.base.adapter.TPInitMediation;
import com.tradplus.ads.base.adapter.nativead.TPNativeAdapter;
import com.tradplus.ads.base.common.TPError;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public class MolocoNative extends TPNativeAdapter {
    private static final String TAG = "MolocoNative";
    private String mPlacementId;
    private MolocoNativeAd mMolocoNativeAd;
    private boolean mNeedDownloadImg = false;
    private String mName;
    private String serverBiddingAdm;
    private NativeAd nativeAd;

    @Override
    public void loadCustomAd(Context context, Map<String, Object> localExtras, Map<String, String> serverExtras) {
        // Without a load listener no result could be delivered, so nothing is read or initialized.
        if (mLoadAdapterListener == null) {
            return;
        }

        if (serverExtras != null && serverExtras.size() > 0) {
            this.mPlacementId = serverExtras.get("placementId");
            // An empty or missing payload leaves serverBiddingAdm unchanged, which on a fresh
            // instance is null; that value is what nativeAd.load later receives.
            String biddingPayload = serverExtras.get("Bidding-Payload");
            if (!TextUtils.isEmpty(biddingPayload)) {
                this.serverBiddingAdm = biddingPayload;
            }
            if (serverExtras.containsKey("name")) {
                this.mName = serverExtras.get("name");
            }
        }

        if (localExtras != null && localExtras.size() > 0) {
            if (localExtras.containsKey("need_down_load_img" )) {
                // Only the exact string "true" turns image download on. Any other string, such as
                // "TRUE" or "1", sets it to false.
                this.mNeedDownloadImg = "true".equals((String) localExtras.get("need_down_load_img"));
            }
        }

        // The ad is requested only from onSuccess, so createNativeAd is never called before the
        // init manager reports the SDK ready.
        MolocoInitManager.getInstance().initSDK(context, localExtras, serverExtras, new TPInitMediation.InitCallback() {
            @Override
            public void onSuccess() {
                requestNative();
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

    private void requestNative() {
        // The SDK hands back either a NativeAd or an AdCreateError. A null ad is treated as a
        // create failure and its error code and description are copied into the TPError.
        Function2<NativeAd, MolocoAdError.AdCreateError, Unit> callback = (nativeAd, error) -> {
            if (nativeAd == null) {
                Log.i(TAG, "loadFailed: " );
                if (mLoadAdapterListener != null) {
                    TPError tpError = new TPError("Third-party network failed to provide an ad.");
                    tpError.setErrorCode(""+error.getErrorCode());
                    tpError.setErrorMessage(error.getDescription());
                    mLoadAdapterListener.loadAdapterLoadFailed(tpError);
                }

            } else {
                // Kept in the field so clean() can destroy it later. The lambda parameter shadows
                // the field, hence the qualified assignment.
                MolocoNative.this.nativeAd = nativeAd;
                nativeAd.load(serverBiddingAdm, new AdLoad.Listener() {
                    @Override
                    public void onAdLoadSuccess(MolocoAd ad) {
                        Log.i(TAG, "onAdLoadSuccess: " );
                        if (mLoadAdapterListener != null) {
                            // The wrapper is built only while a listener is present. The download
                            // flag decides whether downloadAndCallback fetches images before
                            // reporting.
                            mMolocoNativeAd = new MolocoNativeAd(nativeAd);
                            downloadAndCallback(mMolocoNativeAd, mNeedDownloadImg);
                        }
                    }

                    @Override
                    public void onAdLoadFailed(MolocoAdError adError) {
                        Log.i(TAG, "onAdLoadFailed: " );
                        TPError tpError = new TPError("Third-party network failed to provide an ad.");
                        // When the SDK gives no error type, the TPError still goes out, but with
                        // only its fixed message and no code.
                        MolocoAdError.ErrorType errorType = adError.getErrorType();
                        if (errorType != null) {
                            int code = errorType.getErrorCode();
                            String message = errorType.getDescription();
                            tpError.setErrorMessage(message);
                            tpError.setErrorCode(""+code);
                            Log.i(TAG, "code :" + code+", message :"+message );
                        }
                        if (mLoadAdapterListener != null) {
                            mLoadAdapterListener.loadAdapterLoadFailed(tpError);
                        }
                    }
                });
            }
            // A Kotlin Function2 must return Unit, so the Java lambda returns the Unit singleton
            // on every path.
            return Unit.INSTANCE;
        };
        // mPlacementId is null if serverExtras lacked "placementId" or was empty. The third
        // argument is passed as null.
        Moloco.createNativeAd(new MediationInfo("TRADPLUS"), mPlacementId, null, callback);
    }

    @Override
    public void clean() {
        if (nativeAd != null) {
            // Destroying and then nulling the field makes a second clean() call do nothing.
            nativeAd.destroy();
            nativeAd = null;
        }
    }

    @Override
    public String getNetworkName() {
        // Null when serverExtras had no "name" entry.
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

    @Override
    public void getBiddingToken(Context context, Map<String, String> serverExtra, Map<String, Object> localExtras, TPBaseAdapter.OnS2STokenListener onS2STokenListener) {
        try {
            MolocoInitManager.getInstance().setInitState("2");
            MolocoInitManager.getInstance().initSDK(context, localExtras, serverExtra, new TPInitMediation.InitCallback() {

                @Override
                public void onSuccess() {
                    try {
                        Moloco.getBidToken(new MediationInfo("TRADPLUS"), context, new MolocoBidTokenListener() {
                            @Override
                            public void onBidTokenResult(String bidToken, MolocoAdError.ErrorType errorType) {
                                // A non-null error type marks failure even if a token string came
                                // with it.
                                if (errorType != null) {
                                    String errorDes = errorType.getDescription();
                                    int errorCode = errorType.getErrorCode();
                                    Log.i(TAG, "onBidTokenResult errorCode: " + errorCode+", description :"+errorDes );
                                    ErrorUtil.biddingTokenError(onS2STokenListener, errorCode, errorDes);
                                } else {
                                    Log.i(TAG, "onBidTokenResult: " );
                                    if (onS2STokenListener != null) {
                                        // A null or empty token is reported as the empty string,
                                        // never as null.
                                        onS2STokenListener.onTokenResult(TextUtils.isEmpty(bidToken)?"":bidToken, null);
                                    }
                                }
                            }

                        });
                    } catch (Throwable throwable) {
                        ErrorUtil.biddingTokenError(onS2STokenListener, throwable);
                    }
                }

                @Override
                public void onFailed(String error, String errorMsg) {
                    ErrorUtil.biddingTokenError(onS2STokenListener, error, errorMsg);
                }
            });
        } catch (Throwable throwable) {
            ErrorUtil.biddingTokenError(onS2STokenListener, throwable);
        }
    }
}
