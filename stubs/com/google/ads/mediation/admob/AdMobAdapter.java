// Stand-in for Google Mobile Ads' own mediation adapter class, the key of its network extras bundle in an AdRequest.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
