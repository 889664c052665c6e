/*
 * Preloads ads through a chain of target ad units, each asked with a floor derived from a base
 * eCPM, and keeps the result in one session per primary ad unit for a waterfall to claim and
 * consume. configureAdUnit stores targets sorted by descending multiplier.
 * preloadInterstitialChain or preloadRewardedChain then creates a session whose targets carry base
 * eCPM times multiplier as floor, and loads them one at a time on the main thread until one fills
 * or all miss. The waterfall calls shouldClaimPreloadedAd and then the ready and consume methods,
 * which only succeed after a claim. An atomic state machine in each session orders these steps,
 * and resetAdUnit can cut in at any stage so the next claim becomes hollow.
 */
package com.df.mediation;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Static manager for ad sessions.
 * Coordinates multi-target (chain-by-multiplier) preloading for interstitial and rewarded ads.
 */
public final class DFAdSessionManager {

    private static final String TAG = "DFAdSessionManager";
    @SuppressWarnings("SpellCheckingInspection")
    public static final String EXTRA_MAX_AD_UNIT_ID = "df_max_ad_unit_id";
    /**
     * Network-extras key under which buildDynamicFloorAdRequest sends the floor as whole cents of
     * the eCPM in USD.
     */
    private static final String KEY_RUSD = "rusd";

    /**
     * Handler on the main looper; each SDK load call is posted through it, so loads run on the
     * main thread whichever thread the chain step runs on.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because load callbacks and paid-event listeners read it, and initPreloadSession can
     * switch it on from another thread; only setDebugLoggingEnabled(false) turns it off.
     */
    private static volatile boolean debugLoggingEnabled = false;

    private DFAdSessionManager() {
    }

    public static void setDebugLoggingEnabled(boolean enabled) {
        debugLoggingEnabled = enabled;
    }

    private static void logDebug(String message) {
        if (debugLoggingEnabled) {
            Log.d(TAG, message);
        }
    }

    /**
     * Registers target config for a single MAX ad unit.
     * Multipliers are sorted descending at config time (highest multiplier loads first).
     * Parallel arrays must have equal length.
     *
     * @param maxAdUnitId     primary ad unit identifier
     * @param multipliers     per-target UI floor multipliers
     * @param targetAdUnitIds target ad unit IDs aligned with multipliers
     */
    public static void configureAdUnit(
            @Nullable String maxAdUnitId,
            @Nullable double[] multipliers,
            @Nullable String[] targetAdUnitIds
    ) {
        // Rejects the whole call on a null argument or mismatched lengths, leaving any earlier
        // config for this unit in place; empty arrays pass and store an empty list, which
        // createSession later treats as unconfigured.
        if (maxAdUnitId == null || multipliers == null || targetAdUnitIds == null
                || multipliers.length != targetAdUnitIds.length) {
            Log.e(TAG, "Invalid arguments for configureAdUnit");
            return;
        }
        List<FloorTargetConfig> targets = new ArrayList<>(multipliers.length);
        for (int i = 0; i < multipliers.length; i++) {
            targets.add(new FloorTargetConfig(multipliers[i], targetAdUnitIds[i]));
        }
        // Descending sort puts the highest multiplier at index 0, e.g. {1.0, 2.5, 1.5} becomes
        // {2.5, 1.5, 1.0}, each keeping its paired target id; the sort is stable, so equal
        // multipliers keep input order.
        Collections.sort(targets, (a, b) -> Double.compare(b.multiplier, a.multiplier));
        // Replaces any previous config for this unit; sessions already created keep the target
        // list they resolved at creation.
        adUnitConfigs.put(maxAdUnitId, targets);
        logDebug("[Load] Configured " + targets.size() + " target(s) for maxAdUnitId=" + maxAdUnitId);
    }

    /**
     * Marks the session for the given ad unit as reset and drops any loaded ad (config is kept).
     * A later claim on a reset session becomes a hollow claim.
     *
     * @param maxAdUnitId ad unit identifier
     */
    public static void resetAdUnit(@Nullable String maxAdUnitId) {
        if (maxAdUnitId == null) {
            return;
        }
        // Only an existing session is marked; with no session nothing changes, and a later
        // shouldClaimPreloadedAd returns false rather than a hollow claim.
        AdUnitSession session = sessionsByAdUnit.get(maxAdUnitId);
        if (session != null) {
            // Leaving PRELOADING also stops a running chain at its next step and makes an
            // in-flight load drop its ad.
            session.markReset();
            logDebug("[Load/Reset] Reset session and cleared ad for maxAdUnitId=" + maxAdUnitId);
        }
    }

    /**
     * Removes the tracked session for the given ad unit; the configured targets are kept.
     *
     * @param maxAdUnitId ad unit identifier
     */
    public static void clearAdUnit(@Nullable String maxAdUnitId) {
        if (maxAdUnitId != null) {
            // Removing the session also halts any running chain, because isPreloading requires the
            // map to still hold that exact session.
            AdUnitSession removed = sessionsByAdUnit.remove(maxAdUnitId);
            if (removed != null) {
                logDebug("[Show/Cleanup] Cleared ad unit state for maxAdUnitId=" + maxAdUnitId);
            }
        }
    }

    public static void preloadInterstitialChain(
            @Nullable Activity activity,
            @Nullable String maxAdUnitId,
            int requestId,
            double maxEcpmUsd,
            @Nullable DFPreloadListener listener
    ) {
        // Null means a null activity, an unconfigured unit or a non-positive eCPM; the listener
        // has already been told in that case.
        AdUnitSession session = initPreloadSession(activity, maxAdUnitId, requestId, maxEcpmUsd, listener);
        if (session == null)
            return;
        // The application context is passed so the chain, which continues across async callbacks,
        // does not hold the activity; index 0 is the highest floor.
        preloadInterstitialStep(activity.getApplicationContext(), session, 0, listener, null);
    }

    private static void preloadInterstitialStep(
            @NonNull Context context,
            @NonNull AdUnitSession session,
            int targetIndex,
            @Nullable DFPreloadListener listener,
            @Nullable LoadAdError lastFailedError
    ) {
        // Null comes back either because the session is no longer the current preloading session
        // or because every target has been tried; only in the second case has the listener
        // received onPreloadFailed.
        ResolvedTarget target = prepareNextPreloadTarget(session, targetIndex, listener, lastFailedError);
        if (target == null)
            return;
        // Built before posting, so the floor bundle is fixed for this target.
        AdRequest request = buildDynamicFloorAdRequest(target.dynamicFloorEcpmUsd);
        mainHandler.post(() -> {
            // Checked again inside the post because a reset, clear or newer session can happen
            // between scheduling and running.
            if (!isSessionPreloading(session))
                return;
            InterstitialAd.load(context, target.targetAdUnitId, request, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                    ResponseInfo responseInfo = interstitialAd.getResponseInfo();
                    // False means the session left PRELOADING while the load was in flight; the ad
                    // is then dropped with no paid listener and no success callback.
                    if (!session.recordLoadedAd(interstitialAd, target.dynamicFloorEcpmUsd, responseInfo))
                        return;
                    // Value arrives in micros, so 2,500 micros is 0.0025 USD revenue, logged as an
                    // eCPM of 2.5 for that single impression.
                    interstitialAd.setOnPaidEventListener(adValue -> {
                        if (listener != null && adValue != null) {
                            double adRevenueUsd = adValue.getValueMicros() / 1_000_000d;
                            String adSource = extractAdSourceName(interstitialAd.getResponseInfo());
                            logDebug(String.format(
                                    Locale.US,
                                    "[Show] Native Interstitial onPaidEvent (maxAdUnitId=%s, revenueUsd=%.6f, ecpmUsd=%.4f, adSource=%s)",
                                    session.maxAdUnitId,
                                    adRevenueUsd,
                                    adRevenueUsd * 1000d,
                                    adSource
                            ));
                            listener.onAdPaid(adRevenueUsd, adSource);
                        }
                    });
                    // Success is reported only after the paid listener is attached and the session
                    // is PRELOADED.
                    onPreloadTargetLoaded(session, target, responseInfo, listener);
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError error) {
                    logDebug(String.format(
                            Locale.US,
                            "[Load] Interstitial target #%d failed (maxAdUnitId=%s, targetAdUnitId=%s, code=%d, msg=%s)",
                            targetIndex + 1,
                            session.maxAdUnitId,
                            target.targetAdUnitId,
                            error.getCode(),
                            error.getMessage()
                    ));
                    // Records floor cents and error code before moving on, so the final failure
                    // message covers every target tried.
                    recordMiss(session, target, error);
                    // Recursion moves to the next lower floor; the chain ends when
                    // prepareNextPreloadTarget finds the index past the end.
                    preloadInterstitialStep(context, session, targetIndex + 1, listener, error);
                }
            });
        });
    }

    /**
     * Rewarded counterpart of preloadInterstitialChain, sharing session setup, target order and
     * failure reporting; only the SDK load call and ad type differ.
     */
    public static void preloadRewardedChain(
            @Nullable Activity activity,
            @Nullable String maxAdUnitId,
            int requestId,
            double maxEcpmUsd,
            @Nullable DFPreloadListener listener
    ) {
        AdUnitSession session = initPreloadSession(activity, maxAdUnitId, requestId, maxEcpmUsd, listener);
        if (session == null)
            return;
        preloadRewardedStep(activity.getApplicationContext(), session, 0, listener, null);
    }

    private static void preloadRewardedStep(
            @NonNull Context context,
            @NonNull AdUnitSession session,
            int targetIndex,
            @Nullable DFPreloadListener listener,
            @Nullable LoadAdError lastFailedError
    ) {
        ResolvedTarget target = prepareNextPreloadTarget(session, targetIndex, listener, lastFailedError);
        if (target == null)
            return;
        AdRequest request = buildDynamicFloorAdRequest(target.dynamicFloorEcpmUsd);
        mainHandler.post(() -> {
            // Same recheck as the interstitial path: the session may have been reset, cleared or
            // replaced after posting.
            if (!isSessionPreloading(session))
                return;
            RewardedAd.load(context, target.targetAdUnitId, request, new RewardedAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                    ResponseInfo responseInfo = rewardedAd.getResponseInfo();
                    // A load landing after the session left PRELOADING is dropped without any
                    // listener callback.
                    if (!session.recordLoadedAd(rewardedAd, target.dynamicFloorEcpmUsd, responseInfo))
                        return;
                    // Micros are converted to USD the same way as for interstitials, e.g. 2,500
                    // micros gives 0.0025.
                    rewardedAd.setOnPaidEventListener(adValue -> {
                        if (listener != null && adValue != null) {
                            double adRevenueUsd = adValue.getValueMicros() / 1_000_000d;
                            String adSource = extractAdSourceName(rewardedAd.getResponseInfo());
                            logDebug(String.format(
                                    Locale.US,
                                    "[Show] Native Rewarded onPaidEvent (maxAdUnitId=%s, revenueUsd=%.6f, ecpmUsd=%.4f, adSource=%s)",
                                    session.maxAdUnitId,
                                    adRevenueUsd,
                                    adRevenueUsd * 1000d,
                                    adSource
                            ));
                            listener.onAdPaid(adRevenueUsd, adSource);
                        }
                    });
                    onPreloadTargetLoaded(session, target, responseInfo, listener);
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError error) {
                    logDebug(String.format(
                            Locale.US,
                            "[Load] Rewarded target #%d failed (maxAdUnitId=%s, targetAdUnitId=%s, code=%d, msg=%s)",
                            targetIndex + 1,
                            session.maxAdUnitId,
                            target.targetAdUnitId,
                            error.getCode(),
                            error.getMessage()
                    ));
                    // Miss is recorded before the next, lower-floor target is tried.
                    recordMiss(session, target, error);
                    preloadRewardedStep(context, session, targetIndex + 1, listener, error);
                }
            });
        });
    }

    /**
     * Shared entry for both interstitial and rewarded chain orchestrators: enables debug
     * logging when the host app is debuggable, creates the session, and reports failure to the listener.
     */
    @Nullable
    private static AdUnitSession initPreloadSession(
            @Nullable Activity activity,
            @Nullable String maxAdUnitId,
            int requestId,
            double maxEcpmUsd,
            @Nullable DFPreloadListener listener
    ) {
        // Debug logging switches on by itself when the host app is built debuggable and is not
        // switched off here.
        if (!debugLoggingEnabled && activity != null) {
            ApplicationInfo appInfo = activity.getApplicationInfo();
            if (appInfo != null && (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                debugLoggingEnabled = true;
            }
        }
        // A null activity skips session creation, leaving any existing session for this unit in
        // place.
        AdUnitSession session = activity != null ? createSession(maxAdUnitId, requestId, maxEcpmUsd) : null;
        // Every setup failure reaches the listener with code -1; without a listener the only trace
        // is any warning createSession logs.
        if (session == null && listener != null) {
            logDebug(String.format(
                    Locale.US,
                    "[Load] Failed to initialize preload session (maxAdUnitId=%s, requestId=%d, baseEcpmUsd=%.4f)",
                    maxAdUnitId,
                    requestId,
                    maxEcpmUsd
            ));
            listener.onPreloadFailed(requestId, -1, "Invalid session configuration");
        }
        return session;
    }

    @Nullable
    private static ResolvedTarget prepareNextPreloadTarget(
            @Nullable AdUnitSession session,
            int targetIndex,
            @Nullable DFPreloadListener listener,
            @Nullable LoadAdError lastFailedError
    ) {
        // Covers a null session, a session no longer PRELOADING, and one replaced in the map by a
        // newer preload; the listener is not called in these cases.
        if (!isSessionPreloading(session)) {
            logDebug(String.format(
                    Locale.US,
                    "[Load] Session no longer active at targetIndex=%d (maxAdUnitId=%s, requestId=%d)",
                    targetIndex,
                    session != null ? session.maxAdUnitId : "null",
                    session != null ? session.requestId : -1
            ));
            return null;
        }

        if (targetIndex >= session.preloadTargets.size()) {
            // Two-argument remove deletes the entry only while it still maps to this session, so a
            // newer session for the same unit survives.
            sessionsByAdUnit.remove(session.maxAdUnitId, session);
            int lastErrorCode = lastFailedError != null ? lastFailedError.getCode() : -1;
            logDebug(String.format(
                    Locale.US,
                    "[Load] All %d target(s) exhausted with no fill (maxAdUnitId=%s, requestId=%d, lastErrorCode=%d)",
                    session.preloadTargets.size(),
                    session.maxAdUnitId,
                    session.requestId,
                    lastErrorCode
            ));
            if (listener != null) {
                // Message is the miss list plus the last SDK message, e.g. floors 5.00 and 2.50
                // both failing with code 3 give "500:3,250:3" followed by the last error text; the
                // code is the last error's code, or -1 without one.
                listener.onPreloadFailed(
                        session.requestId,
                        lastErrorCode,
                        session.misses.length() == 0
                                ? "No fill across configured targets"
                                : session.misses + (lastFailedError != null ? " " + lastFailedError.getMessage() : "")
                );
            }
            return null;
        }

        // Floors were fixed when the session was created, so a later configureAdUnit does not
        // change this chain.
        ResolvedTarget target = session.preloadTargets.get(targetIndex);
        // Logged cents are rounded, e.g. a floor of 2.346 shows as 235.
        logDebug(String.format(
                Locale.US,
                "[Load] Preloading target #%d/%d (maxAdUnitId=%s, requestId=%d, targetAdUnitId=%s, multiplier=%.2f, dynamicFloorEcpmUsd=%.4f, rusdCents=%d)",
                targetIndex + 1,
                session.preloadTargets.size(),
                session.maxAdUnitId,
                session.requestId,
                target.targetAdUnitId,
                target.multiplier,
                target.dynamicFloorEcpmUsd,
                (int) Math.round(target.dynamicFloorEcpmUsd * 100d)
        ));
        return target;
    }

    private static void onPreloadTargetLoaded(
            @NonNull AdUnitSession session,
            @NonNull ResolvedTarget target,
            @Nullable ResponseInfo responseInfo,
            @Nullable DFPreloadListener listener
    ) {
        // Value is per impression in USD, so the log multiplies by 1000 to show it as an eCPM.
        double adValueOnLoad = session.getAdValueOnLoad();
        logDebug(String.format(
                Locale.US,
                "[Load] Preload target loaded (maxAdUnitId=%s, requestId=%d, targetAdUnitId=%s, dynamicFloorEcpmUsd=%.4f, adValueOnLoad=%.6f, adValueEcpmUsd=%.4f, adSource=%s)",
                session.maxAdUnitId,
                session.requestId,
                target.targetAdUnitId,
                target.dynamicFloorEcpmUsd,
                adValueOnLoad,
                adValueOnLoad * 1000,
                extractAdSourceName(responseInfo)
        ));
        if (listener != null) {
            listener.onPreloadSuccess(session.requestId);
        }
    }

    /**
     * Decides whether the waterfall tier with the given floor should claim the preloaded ad.
     * A reset session is answered with a hollow claim instead.
     */
    public static boolean shouldClaimPreloadedAd(
            @Nullable String maxAdUnitId,
            double tierFloorEcpmUsd,
            boolean isBottomCatchAll
    ) {
        // A null unit never claims and never hollow-claims.
        if (maxAdUnitId == null) {
            return false;
        }
        AdUnitSession session = sessionsByAdUnit.get(maxAdUnitId);
        if (session == null) {
            logDebug(String.format(
                    Locale.US,
                    "[Load] shouldClaimPreloadedAd: false (no active session for maxAdUnitId=%s, tierFloorEcpmUsd=%.4f)",
                    maxAdUnitId,
                    tierFloorEcpmUsd
            ));
            return false;
        }
        // A reset session yields true once: the first call moves RESET_PENDING_HOLLOW_CLAIM to
        // RESET_HOLLOW_CLAIMED, and every later call, or a session reset after a claim, gets
        // false.
        if (session.isReset()) {
            boolean hollowClaimed = session.tryHollowClaim();
            logDebug(String.format(
                    Locale.US,
                    "[Load] shouldClaimPreloadedAd: hollow-claim=%b (session isReset for maxAdUnitId=%s, tierFloorEcpmUsd=%.4f)",
                    hollowClaimed,
                    maxAdUnitId,
                    tierFloorEcpmUsd
            ));
            return hollowClaimed;
        }
        // adValueOnLoad is -1 before a fill and after a reset, so this product is negative and
        // blocks any claim.
        double adValueEcpmUsd = session.getAdValueOnLoad() * 1000d;
        // Claims when the tier floor is positive and not above the ad's eCPM, or when the tier is
        // the bottom catch-all; e.g. an ad worth 0.004 USD (eCPM 4.0) is claimed by a 3.5 tier and
        // skipped by a 5.0 tier. The compare-and-set lets one caller claim, and only from
        // PRELOADED.
        if (adValueEcpmUsd > 0
                && ((tierFloorEcpmUsd > 0 && tierFloorEcpmUsd <= adValueEcpmUsd) || isBottomCatchAll)
                && session.tryClaimLoaded()) {
            logDebug(String.format(
                    Locale.US,
                    "[Load] shouldClaimPreloadedAd: claimed=true (maxAdUnitId=%s, tierFloorEcpmUsd=%.4f, adValueEcpmUsd=%.4f, isBottomCatchAll=%b)",
                    maxAdUnitId,
                    tierFloorEcpmUsd,
                    adValueEcpmUsd,
                    isBottomCatchAll
            ));
            return true;
        }
        // The session may have been reset while the claim was attempted.
        if (session.isReset()) {
            boolean hollowClaimed = session.tryHollowClaim();
            logDebug(String.format(
                    Locale.US,
                    "[Load] shouldClaimPreloadedAd: concurrent hollow-claim=%b (maxAdUnitId=%s, tierFloorEcpmUsd=%.4f)",
                    hollowClaimed,
                    maxAdUnitId,
                    tierFloorEcpmUsd
            ));
            return hollowClaimed;
        }
        // Reached when no ad is loaded, the tier floor is zero, negative or too high, or the
        // session is not PRELOADED, e.g. already claimed or showing.
        logDebug(String.format(
                Locale.US,
                "[Load] shouldClaimPreloadedAd: false (skipping tier for maxAdUnitId=%s, tierFloorEcpmUsd=%.4f, adValueEcpmUsd=%.4f, isBottomCatchAll=%b)",
                maxAdUnitId,
                tierFloorEcpmUsd,
                adValueEcpmUsd,
                isBottomCatchAll
        ));
        return false;
    }

    /**
     * True once a reset was answered by a hollow claim, or when a reset hit a session the
     * waterfall had already claimed.
     */
    public static boolean isHollowClaimed(@Nullable String maxAdUnitId) {
        if (maxAdUnitId == null) {
            return false;
        }
        AdUnitSession session = sessionsByAdUnit.get(maxAdUnitId);
        return session != null && session.isHollowClaimed();
    }

    /**
     * SHOWING is entered by a consume call and left only through a reset or when clearAdUnit drops
     * the session.
     */
    public static boolean isShowingNativeAd(@Nullable String maxAdUnitId) {
        if (maxAdUnitId == null) {
            return false;
        }
        AdUnitSession session = sessionsByAdUnit.get(maxAdUnitId);
        return session != null && session.isShowingNativeAd();
    }

    /**
     * Ready needs both a waterfall claim and a loaded ad of this format, so a loaded rewarded ad
     * never makes the interstitial ready.
     */
    public static boolean isInterstitialReady(@Nullable String maxAdUnitId) {
        AdUnitSession session = getReadySession(maxAdUnitId);
        return session != null && session.hasLoadedInterstitial();
    }

    public static boolean isRewardedReady(@Nullable String maxAdUnitId) {
        AdUnitSession session = getReadySession(maxAdUnitId);
        return session != null && session.hasLoadedRewarded();
    }

    @Nullable
    public static InterstitialAd consumeLoadedInterstitial(@Nullable String maxAdUnitId) {
        AdUnitSession session = getReadySession(maxAdUnitId);
        if (session == null) {
            logDebug("[Show] consumeLoadedInterstitial: no ready session for maxAdUnitId=" + maxAdUnitId);
            return null;
        }
        // Returns the ad at most once: the switch to SHOWING fails on every later call, and the
        // slot is emptied; a format mismatch also yields null.
        InterstitialAd interstitialAd = session.consumeInterstitialForShow();
        logDebug(String.format(
                Locale.US,
                "[Show] consumeLoadedInterstitial (maxAdUnitId=%s, hasAd=%b, adValueOnLoad=%.6f)",
                maxAdUnitId,
                interstitialAd != null,
                session.getAdValueOnLoad()
        ));
        return interstitialAd;
    }

    @Nullable
    public static RewardedAd consumeLoadedRewarded(@Nullable String maxAdUnitId) {
        AdUnitSession session = getReadySession(maxAdUnitId);
        if (session == null) {
            logDebug("[Show] consumeLoadedRewarded: no ready session for maxAdUnitId=" + maxAdUnitId);
            return null;
        }
        // Same single-use rule as the interstitial path; a session holding an interstitial yields
        // null here.
        RewardedAd rewardedAd = session.consumeRewardedForShow();
        logDebug(String.format(
                Locale.US,
                "[Show] consumeLoadedRewarded (maxAdUnitId=%s, hasAd=%b, adValueOnLoad=%.6f)",
                maxAdUnitId,
                rewardedAd != null,
                session.getAdValueOnLoad()
        ));
        return rewardedAd;
    }

    @Nullable
    private static AdUnitSession createSession(@Nullable String maxAdUnitId, int requestId, double maxEcpmUsd) {
        // A non-positive base eCPM would give zero or negative floors, so no session is made.
        if (maxAdUnitId == null || maxEcpmUsd <= 0)
            return null;
        List<FloorTargetConfig> configs = adUnitConfigs.get(maxAdUnitId);
        if (configs == null || configs.isEmpty()) {
            Log.w(TAG, "No target config found for maxAdUnitId: " + maxAdUnitId);
            return null;
        }
        List<ResolvedTarget> targets = new ArrayList<>(configs.size());
        for (FloorTargetConfig config : configs) {
            // Floor equals base eCPM times multiplier, e.g. base 2.0 with multipliers 2.5, 1.5,
            // 1.0 gives floors 5.0, 3.0, 2.0.
            targets.add(new ResolvedTarget(config.multiplier, config.targetAdUnitId, maxEcpmUsd * config.multiplier));
        }
        AdUnitSession session = new AdUnitSession(maxAdUnitId, requestId, targets);
        // Replaces any previous session for the unit; the old chain then fails its isPreloading
        // check and stops at its next step.
        sessionsByAdUnit.put(maxAdUnitId, session);
        logDebug(String.format(
                Locale.US,
                "[Load] Created session (maxAdUnitId=%s, requestId=%d, baseEcpmUsd=%.4f, targets=%d)",
                maxAdUnitId, requestId, maxEcpmUsd, targets.size()));
        return session;
    }

    private static void recordMiss(
            @NonNull AdUnitSession session,
            @NonNull ResolvedTarget target,
            @NonNull LoadAdError error
    ) {
        // Entries are cents:code joined by commas, e.g. a 3.75 floor failing with code 3 adds
        // "375:3".
        if (session.misses.length() > 0) {
            session.misses.append(',');
        }
        String rusdCents = String.valueOf((int) Math.round(target.dynamicFloorEcpmUsd * 100d));
        session.misses.append(rusdCents).append(':').append(error.getCode());
    }

    private static AdRequest buildDynamicFloorAdRequest(double dynamicFloorEcpmUsd) {
        // Rounded to whole cents, e.g. 3.75 becomes "375"; the bundle is attached as network
        // extras for the AdMob adapter.
        int rusd = (int) Math.round(dynamicFloorEcpmUsd * 100d);
        Bundle floorBundle = new Bundle();
        floorBundle.putString(KEY_RUSD, String.valueOf(rusd));
        return new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, floorBundle)
                .build();
    }

    /**
     * Prefers the loaded adapter's ad source name, then the mediation adapter class name, and
     * returns an empty string when neither is known.
     */
    private static String extractAdSourceName(@Nullable ResponseInfo responseInfo) {
        if (responseInfo == null) {
            return "";
        }
        AdapterResponseInfo loadedAdapterResponseInfo = responseInfo.getLoadedAdapterResponseInfo();
        if (loadedAdapterResponseInfo != null && loadedAdapterResponseInfo.getAdSourceName() != null) {
            return loadedAdapterResponseInfo.getAdSourceName();
        }
        String mediationAdapterClassName = responseInfo.getMediationAdapterClassName();
        return mediationAdapterClassName != null
                ? mediationAdapterClassName
                : "";
    }

    /**
     * Config per primary unit, sorted by descending multiplier; resetAdUnit and clearAdUnit leave
     * it untouched.
     */
    private static final Map<String, List<FloorTargetConfig>> adUnitConfigs = new ConcurrentHashMap<>();
    /**
     * Holds at most one session per primary unit; a session counts as current only while it is the
     * mapped value.
     */
    private static final Map<String, AdUnitSession> sessionsByAdUnit = new ConcurrentHashMap<>();

    @Nullable
    private static AdUnitSession getReadySession(@Nullable String maxAdUnitId) {
        if (maxAdUnitId == null) {
            return null;
        }
        AdUnitSession session = sessionsByAdUnit.get(maxAdUnitId);
        // Only a claimed session counts as ready; PRELOADING, PRELOADED, SHOWING and reset
        // sessions are not returned.
        return session != null && session.isClaimedByWaterfall() ? session : null;
    }

    public static double getAdValueOnLoad(@Nullable String maxAdUnitId) {
        AdUnitSession session = getReadySession(maxAdUnitId);
        // -1 signals that no claimed session exists for the unit.
        return session != null ? session.getAdValueOnLoad() : -1;
    }

    private static boolean isSessionPreloading(@Nullable AdUnitSession session) {
        return session != null && session.isPreloading(sessionsByAdUnit);
    }

    /**
     * Multiplier and target id as configured, before any base eCPM is known.
     */
    private static final class FloorTargetConfig {
        final double multiplier;
        final String targetAdUnitId;

        FloorTargetConfig(double multiplier, String targetAdUnitId) {
            this.multiplier = multiplier;
            this.targetAdUnitId = targetAdUnitId;
        }
    }

    /**
     * One target with its floor fixed for a single session.
     */
    private static final class ResolvedTarget {
        final double multiplier;
        final String targetAdUnitId;
        final double dynamicFloorEcpmUsd;

        ResolvedTarget(double multiplier, String targetAdUnitId, double dynamicFloorEcpmUsd) {
            this.multiplier = multiplier;
            this.targetAdUnitId = targetAdUnitId;
            this.dynamicFloorEcpmUsd = dynamicFloorEcpmUsd;
        }
    }

    /**
     * Tracks loaded and claimed state per primary ad unit across interstitial and rewarded formats.
     */
    private static final class AdUnitSession {

        final String maxAdUnitId;
        final int requestId;
        final List<ResolvedTarget> preloadTargets;
        /**
         * Filled by recordMiss and read only when the chain runs out of targets.
         */
        final StringBuilder misses = new StringBuilder();
        /**
         * Lifecycle is PRELOADING, then PRELOADED on a fill, CLAIMED_BY_WATERFALL on a claim and
         * SHOWING on consume; markReset can move any state into one of the two reset states.
         */
        private final AtomicReference<State> state = new AtomicReference<>(State.PRELOADING);
        /**
         * Holds an InterstitialAd or a RewardedAd; the format is told apart by instanceof.
         */
        private volatile Object loadedAd;
        /**
         * Per-impression value in USD; -1 means no ad is held.
         */
        private volatile double adValueOnLoad = -1d;

        AdUnitSession(@NonNull String maxAdUnitId, int requestId, @NonNull List<ResolvedTarget> preloadTargets) {
            this.maxAdUnitId = maxAdUnitId;
            this.requestId = requestId;
            this.preloadTargets = preloadTargets;
        }

        boolean isPreloading(@NonNull Map<String, AdUnitSession> sessionsByAdUnit) {
            // Needs both the state and map identity, so a session replaced in or removed from the
            // map stops even while its state stays PRELOADING.
            return state.get() == State.PRELOADING && sessionsByAdUnit.get(maxAdUnitId) == this;
        }

        boolean isClaimedByWaterfall() {
            return state.get() == State.CLAIMED_BY_WATERFALL;
        }

        boolean isHollowClaimed() {
            return state.get() == State.RESET_HOLLOW_CLAIMED;
        }

        /**
         * Both reset states count, so shouldClaimPreloadedAd takes the hollow path even after the
         * single hollow claim is used.
         */
        boolean isReset() {
            State currentState = state.get();
            return currentState == State.RESET_PENDING_HOLLOW_CLAIM || currentState == State.RESET_HOLLOW_CLAIMED;
        }

        boolean isShowingNativeAd() {
            return state.get() == State.SHOWING;
        }

        boolean tryHollowClaim() {
            return state.compareAndSet(State.RESET_PENDING_HOLLOW_CLAIM, State.RESET_HOLLOW_CLAIMED);
        }

        boolean tryClaimLoaded() {
            return state.compareAndSet(State.PRELOADED, State.CLAIMED_BY_WATERFALL);
        }

        double getAdValueOnLoad() {
            return adValueOnLoad;
        }

        boolean hasLoadedInterstitial() {
            return loadedAd instanceof InterstitialAd;
        }

        boolean hasLoadedRewarded() {
            return loadedAd instanceof RewardedAd;
        }

        boolean recordLoadedAd(@NonNull Object ad, double dynamicFloorEcpmUsd, @Nullable ResponseInfo responseInfo) {
            // Ad and value are written before the state switch, so a reader that sees PRELOADED
            // also sees them; if the switch fails because a reset or an earlier fill got there
            // first, both are cleared.
            loadedAd = ad;
            adValueOnLoad = resolveAdValueOnLoad(dynamicFloorEcpmUsd, responseInfo);
            if (!state.compareAndSet(State.PRELOADING, State.PRELOADED)) {
                loadedAd = null;
                adValueOnLoad = -1;
                return false;
            }
            return true;
        }

        private static double resolveAdValueOnLoad(double dynamicFloorEcpmUsd, @Nullable ResponseInfo responseInfo) {
            // Starts from the floor per impression, e.g. eCPM 3.75 gives 0.00375, and raises it to
            // the response extra "ad_value" when that is higher; a lower or non-double value keeps
            // the floor.
            double adValueOnLoad = dynamicFloorEcpmUsd / 1000d;
            if (responseInfo != null) {
                Bundle responseExtras = responseInfo.getResponseExtras();
                if (responseExtras != null && responseExtras.containsKey("ad_value")) {
                    double realAdValue = responseExtras.getDouble("ad_value", -1d);
                    adValueOnLoad = Math.max(adValueOnLoad, realAdValue);
                }
            }
            return adValueOnLoad;
        }

        @Nullable
        InterstitialAd consumeInterstitialForShow() {
            // The field is read once so the type check and the returned object are the same ad.
            Object ad = loadedAd;
            if (ad instanceof InterstitialAd && state.compareAndSet(State.CLAIMED_BY_WATERFALL, State.SHOWING)) {
                loadedAd = null;
                return (InterstitialAd) ad;
            }
            return null;
        }

        @Nullable
        RewardedAd consumeRewardedForShow() {
            Object ad = loadedAd;
            if (ad instanceof RewardedAd && state.compareAndSet(State.CLAIMED_BY_WATERFALL, State.SHOWING)) {
                loadedAd = null;
                return (RewardedAd) ad;
            }
            return null;
        }

        void markReset() {
            // A claimed or already hollow-claimed session becomes RESET_HOLLOW_CLAIMED, so no
            // further hollow claim is granted; every other state, SHOWING included, becomes
            // RESET_PENDING_HOLLOW_CLAIM, which the next shouldClaimPreloadedAd turns into a
            // hollow claim.
            state.updateAndGet(currentState -> currentState == State.CLAIMED_BY_WATERFALL || currentState == State.RESET_HOLLOW_CLAIMED
                    ? State.RESET_HOLLOW_CLAIMED
                    : State.RESET_PENDING_HOLLOW_CLAIM);
            // Ad and value are dropped whatever the prior state, so consume calls return null
            // afterwards.
            loadedAd = null;
            adValueOnLoad = -1;
        }

        enum State {
            PRELOADING,
            PRELOADED,
            CLAIMED_BY_WATERFALL,
            SHOWING,
            RESET_PENDING_HOLLOW_CLAIM,
            RESET_HOLLOW_CLAIMED
        }
    }
}
