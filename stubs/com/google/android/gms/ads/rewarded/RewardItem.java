// Stand-in for Google Mobile Ads' earned reward (the project reads nothing of it).
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
