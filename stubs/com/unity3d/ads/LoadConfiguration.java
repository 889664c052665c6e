// Stand-in for the Unity Ads SDK's load configuration: the placement, mediation info and ad markup of one load.
package com.unity3d.ads;

public final class LoadConfiguration {

    private final String placementId;
    private final MediationInfo mediationInfo;
    private final String adMarkup;

    private LoadConfiguration(Builder builder) {
        placementId = builder.placementId;
        mediationInfo = builder.mediationInfo;
        adMarkup = builder.adMarkup;
    }

    public String getPlacementId() {
        return placementId;
    }

    public MediationInfo getMediationInfo() {
        return mediationInfo;
    }

    public String getAdMarkup() {
        return adMarkup;
    }

    public static final class Builder {
        private final String placementId;
        private MediationInfo mediationInfo;
        private String adMarkup;

        public Builder(String placementId) {
            this.placementId = placementId;
        }

        public Builder withMediationInfo(MediationInfo mediationInfo) {
            this.mediationInfo = mediationInfo;
            return this;
        }

        public Builder withAdMarkup(String adMarkup) {
            this.adMarkup = adMarkup;
            return this;
        }

        public LoadConfiguration build() {
            return new LoadConfiguration(this);
        }
    }
}
