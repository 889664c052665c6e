// Stand-in for the Moloco SDK's mediation info: the name of the mediation that asks.
package com.moloco.sdk.publisher;

public final class MediationInfo {

    private final String name;

    public MediationInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
