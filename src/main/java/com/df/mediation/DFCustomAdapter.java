package com.df.mediation;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxReward;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.MaxInterstitialAdapter;
import com.applovin.mediation.adapter.MaxRewardedAdapter;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.mediation.adapters.MediationAdapterBase;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reports MAX interstitial and rewarded fills from Google Mobile Ads objects kept by
 * DFAdSessionManager, mapping their full-screen callbacks onto MAX listener events.
 */
public class DFCustomAdapter extends MediationAdapterBase implements MaxInterstitialAdapter, MaxRewardedAdapter
{
    private static final Handler  mainHandler            = new Handler( Looper.getMainLooper() );
    private static final String   CUSTOM_PARAM_FLOOR_KEY = "floor";
    private static final String   CUSTOM_PARAM_IS_BOTTOM_KEY = "is_bottom";
    /**
     * Matches unsigned digits with an optional fraction only. A sign or exponent inside text is
     * dropped, so "x-2" yields 2.
     */
    private static final Pattern  NUMBER_PATTERN         = Pattern.compile( "([0-9]+(?:\\.[0-9]+)?)" );

    public DFCustomAdapter(final AppLovinSdk sdk)
    {
        super( sdk );
    }

    /**
     * Initialize the SDK. The MAX SDK will call this when the custom adapter initializes.
     */
    @Override
    public void initialize(final MaxAdapterInitializationParameters parameters, final Activity activity, final OnCompletionListener onCompletionListener)
    {
        // --- No initialization is done here; success is reported right away. ---
        onCompletionListener.onCompletion( MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, null );
    }

    /**
     * Get the SDK version.
     */
    @Override
    public String getSdkVersion()
    {
        return "1.0.0";
    }

    /**
     * Get the version of the adapter.
     */
    @Override
    public String getAdapterVersion()
    {
        return "1.0.0.0";
    }

    /**
     * Load an interstitial ad.
     * You must call the {@code onInterstitialAdLoaded()} method when the ad is successfully loaded, or call the {@code onInterstitialAdLoadFailed()} when the ad could not be loaded.
     */
    @Override
    public void loadInterstitialAd(final MaxAdapterResponseParameters parameters, final Activity activity, final MaxInterstitialAdapterListener listener)
    {
        // --- Report a fill only when a preloaded ad should serve this waterfall layer. ---
        if (shouldClaimAd( parameters )) {
            // Nothing is fetched here. The ad object is only taken at show time, so a claimed fill
            // can still end in AD_NOT_READY.
            listener.onInterstitialAdLoaded();
        }
        else {
            listener.onInterstitialAdLoadFailed( MaxAdapterError.NO_FILL );
        }
    }

    /**
     * Show an interstitial ad.
     * If this is called, you must display the ad. If the ad is not available, call the {@code onInterstitialAdDisplayFailed()} listener.
     */
    @Override
    public void showInterstitialAd(final MaxAdapterResponseParameters parameters, final Activity activity, final MaxInterstitialAdapterListener listener)
    {
        // --- With an activity, take the preloaded interstitial; if not null, show it. ---
        final InterstitialAd ad = (activity != null) ? DFAdSessionManager.consumeLoadedInterstitial( extractMaxAdUnitId( parameters ) ) : null;
        if ((ad != null) && (activity != null)) {
            // Posted to the main looper because Google Mobile Ads full-screen show calls and their
            // callbacks run on the UI thread.
            mainHandler.post( () -> {
                // The callback is set before show() so the displayed and failed-to-show events are
                // not missed.
                ad.setFullScreenContentCallback( new FullScreenContentCallback()
                {
                    @Override
                    public void onAdShowedFullScreenContent()
                    {
                        listener.onInterstitialAdDisplayed();
                    }
    
                    @Override
                    public void onAdFailedToShowFullScreenContent( final AdError ignore )
                    {
                        listener.onInterstitialAdDisplayFailed( MaxAdapterError.INTERNAL_ERROR );
                    }
    
                    @Override
                    public void onAdClicked()
                    {
                        listener.onInterstitialAdClicked();
                    }
    
                    @Override
                    public void onAdDismissedFullScreenContent()
                    {
                        listener.onInterstitialAdHidden();
                    }
                } );
    
                ad.show( activity );
            } );
        }
        else {
            // Reported synchronously when either the ad or the activity is missing.
            listener.onInterstitialAdDisplayFailed( MaxAdapterError.AD_NOT_READY );
        }
    }

    /**
     * Load a rewarded video ad.
     * You must call the {@code onRewardedAdLoaded()} method when the ad is successfully loaded, or call the {@code onRewardedAdLoadFailed()} when the ad could not be loaded.
     */
    @Override
    public void loadRewardedAd(final MaxAdapterResponseParameters parameters, final Activity activity, final MaxRewardedAdapterListener listener)
    {
        // --- Report a fill only when a preloaded ad should serve this waterfall layer. ---
        if (shouldClaimAd( parameters )) {
            listener.onRewardedAdLoaded();
        }
        else {
            listener.onRewardedAdLoadFailed( MaxAdapterError.NO_FILL );
        }
    }

    /**
     * Show a rewarded video ad.
     * If this is called, you must display the ad. If the ad is not available, call the {@code onRewardedAdDisplayFailed()} listener.
     */
    @Override
    public void showRewardedAd(final MaxAdapterResponseParameters parameters, final Activity activity, final MaxRewardedAdapterListener listener)
    {
        // --- With an activity, take the preloaded rewarded ad; if not null, show it. ---
        final RewardedAd ad = (activity != null) ? DFAdSessionManager.consumeLoadedRewarded( extractMaxAdUnitId( parameters ) ) : null;
        if ((ad != null) && (activity != null)) {
            // Runs before showing so getReward() returns the configured reward when the dismissal
            // callback fires.
            configureReward( parameters );

            // An AtomicBoolean is used because the lambdas need a final reference, and the flag is
            // written and read from different ad callbacks.
            final AtomicBoolean hasGrantedReward = new AtomicBoolean( false );
            mainHandler.post( () -> {
                ad.setFullScreenContentCallback( new FullScreenContentCallback()
                {
                    @Override
                    public void onAdShowedFullScreenContent()
                    {
                        listener.onRewardedAdDisplayed();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent( final AdError ignore )
                    {
                        listener.onRewardedAdDisplayFailed( MaxAdapterError.INTERNAL_ERROR );
                    }

                    @Override
                    public void onAdClicked()
                    {
                        listener.onRewardedAdClicked();
                    }

                    @Override
                    public void onAdDismissedFullScreenContent()
                    {
                        // Reward goes out before onRewardedAdHidden so the listener sees the
                        // reward before the hide event for the same show.
                        if (hasGrantedReward.get() || shouldAlwaysRewardUser()) {
                            final MaxReward reward = getReward();
                            listener.onUserRewarded( reward );
                        }

                        listener.onRewardedAdHidden();
                    }
                } );

                // The earned-reward callback only sets this flag; the reward itself is reported on
                // dismissal, so closing early without earning gives nothing unless always-reward
                // is configured.
                ad.show( activity, ( rewardItem -> hasGrantedReward.set( true ) ) );
            } );
        }
        else {
            listener.onRewardedAdDisplayFailed( MaxAdapterError.AD_NOT_READY );
        }
    }

    /**
     * Decides whether a preloaded ad should fill the current waterfall layer.
     *
     * @return Whether the adapter should claim this ad request.
     */
    private boolean shouldClaimAd(final MaxAdapterResponseParameters parameters)
    {
        final String placementId = extractMaxAdUnitId( parameters );
        final double floorPriceUsd = parseWaterfallFloorPrice( parameters );
        final boolean isBottomCatchAll = isBottomCatchAllLayer( parameters );
        // placementId is null when parameters are null, and the floor is then -1.
        return DFAdSessionManager.shouldClaimPreloadedAd( placementId, floorPriceUsd, isBottomCatchAll );
    }

    private String extractMaxAdUnitId(final MaxAdapterResponseParameters parameters)
    {
        if (parameters == null) return null;

        // --- Prefer the ad unit id passed in the local extra parameters. ---
        final String adUnitIdFromExtra = extractStringExtra( parameters, DFAdSessionManager.EXTRA_MAX_AD_UNIT_ID );
        // The local extra overrides the MAX ad unit id, so load and show look up the same key.
        return (adUnitIdFromExtra != null) ? adUnitIdFromExtra : parameters.getAdUnitId();
    }

    private String extractStringExtra(final MaxAdapterResponseParameters parameters, final String key)
    {
        if (parameters == null) return null;

        final Map< String, Object > localExtras = parameters.getLocalExtraParameters();
        if (localExtras == null) return null;

        final Object raw = localExtras.get( key );
        // Non-string extras are turned into text. A missing or null entry gives null.
        return (raw != null) ? String.valueOf( raw ) : null;
    }

    private double parseWaterfallFloorPrice(final MaxAdapterResponseParameters parameters)
    {
        // Returns the same -1 "no floor" result as parseDoubleSafe.
        if (parameters == null) return -1.0d;

        // --- Prefer the floor from the custom parameters. ---
        final Bundle customParameters = parameters.getCustomParameters();
        if (customParameters != null && customParameters.containsKey( CUSTOM_PARAM_FLOOR_KEY )) {
            final Object rawFloor = customParameters.get( CUSTOM_PARAM_FLOOR_KEY );
            // String.valueOf lets non-string bundle values, such as a stored double, parse the
            // same way as text.
            final double parsedFloor = parseDoubleSafe( (rawFloor != null) ? String.valueOf( rawFloor ) : null );
            // A zero, negative or unparseable custom floor falls through to the placement id
            // instead of being used.
            if (parsedFloor > 0.0d) return parsedFloor;
        }

        // --- Fallback: floor extraction from placement id. ---
        return parseDoubleSafe( parameters.getThirdPartyAdPlacementId() );
    }

    private boolean isBottomCatchAllLayer(final MaxAdapterResponseParameters parameters)
    {
        if (parameters == null) return false;

        final Bundle customParameters = parameters.getCustomParameters();
        if (customParameters != null && customParameters.containsKey( CUSTOM_PARAM_IS_BOTTOM_KEY )) {
            final Object rawFlag = customParameters.get( CUSTOM_PARAM_IS_BOTTOM_KEY );
            final String flagValue = (rawFlag != null) ? String.valueOf( rawFlag ).trim() : null;
            // Boolean.parseBoolean ignores case, so " TRUE " counts after trimming. Any other
            // value falls back to the placement id check.
            if (flagValue != null && Boolean.parseBoolean( flagValue )) {
                return true;
            }
        }

        final String placementId = parameters.getThirdPartyAdPlacementId();
        if (placementId == null) return false;

        // Locale.US keeps lowercasing independent of the device locale, for example the Turkish
        // dotless i.
        final String normalizedPlacementId = placementId.toLowerCase( Locale.US );
        // A substring match, so any placement id containing "bottom" or "catch_all" is treated as
        // the catch-all layer.
        return normalizedPlacementId.contains( "bottom" ) || normalizedPlacementId.contains( "catch_all" );
    }

    private double parseDoubleSafe(final String rawValue)
    {
        // -1 is the "no floor" result for missing, blank or non-numeric input.
        if (rawValue == null) return -1.0d;

        String value = rawValue.trim();
        if (value.isEmpty()) return -1.0d;

        // --- Fast path: plain number with no suffixes. ---
        try {
            // Covers plain values like "2.5" and anything else Double.parseDouble accepts, such as
            // "1e3" or "NaN". Only on failure is the text scanned.
            return Double.parseDouble( value );
        }
        catch (final NumberFormatException ignore) {
            // --- Fallback: use the last number found in the text. ---
        }

        final Matcher matcher = NUMBER_PATTERN.matcher( value );
        String lastNumeric = null;
        // Keeps the last match. For example, "tier1_3.5" matches "1" and then "3.5", giving 3.5.
        while (matcher.find()) {
            lastNumeric = matcher.group( 1 );
        }

        if (lastNumeric != null) {
            try {
                return Double.parseDouble( lastNumeric );
            }
            catch (final NumberFormatException ignore) {
                return -1.0d;
            }
        }

        return -1.0d;
    }

    @Override
    public void onDestroy() { }
}
