// Stand-in for Google Mobile Ads' initialization status (the project reads nothing of it).
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
