// Stand-in for Google Mobile Ads' mediation load callback, through which an adapter reports its load.
package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.AdError;

public interface MediationAdLoadCallback<MediationAdT, MediationAdCallbackT> {

    void onFailure(AdError adError);
}
