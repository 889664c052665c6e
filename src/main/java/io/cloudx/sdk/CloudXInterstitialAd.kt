/*
 * The interstitial ad unit type and its listener, which add nothing to the shared fullscreen and
 * ad callbacks.
 */
package io.cloudx.sdk

interface CloudXInterstitialAd : CloudXFullscreenAd<CloudXInterstitialListener>

interface CloudXInterstitialListener : CloudXAdListener
