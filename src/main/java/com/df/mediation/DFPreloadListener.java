package com.df.mediation;

/**
 * Receives the outcome of a preload chain and the paid events of the ad it loaded.
 */
public interface DFPreloadListener {

    void onPreloadSuccess(int requestId);

    void onPreloadFailed(int requestId, int errorCode, String message);

    void onAdPaid(double revenueUsd, String adSource);
}
