// Stand-in for the Unity Ads SDK's mediation info: who mediates the request, and its versions.
package com.unity3d.ads;

public final class MediationInfo {

    private final String name;
    private final String version;
    private final String adapterVersion;

    public MediationInfo(String name, String version, String adapterVersion) {
        this.name = name;
        this.version = version;
        this.adapterVersion = adapterVersion;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getAdapterVersion() {
        return adapterVersion;
    }
}
