package com.tradplus.ads.moloco;

import android.content.Context;
import android.util.Log;

import com.moloco.sdk.publisher.Moloco;
import com.moloco.sdk.publisher.MolocoAdError;
import com.tradplus.ads.base.adapter.TPInitMediation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Initializes the Moloco SDK once per process, with the "appKey" of the server extras, for all
 * Moloco adapters. Callbacks that come while init runs wait for its end.
 */
public class MolocoInitManager extends TPInitMediation {

    private static final String TAG = "MolocoInitManager";
    private static final MolocoInitManager INSTANCE = new MolocoInitManager();

    private final List<InitCallback> waiting = new ArrayList<>();
    private boolean initialized;
    /** Who asks for the next init: "1" an ad load, "2" a bidding token request. Read by that init. */
    private String initState = "1";

    public static MolocoInitManager getInstance() {
        return INSTANCE;
    }

    public synchronized void setInitState(String initState) {
        this.initState = initState;
    }

    public synchronized void initSDK(Context context, Map<String, Object> localExtras, Map<String, String> serverExtras, InitCallback callback) {
        String state = initState;
        initState = "1";
        if (initialized) {
            callback.onSuccess();
            return;
        }
        waiting.add(callback);
        if (waiting.size() == 1) {
            Log.i(TAG, "initSDK for " + ("2".equals(state) ? "a bidding token" : "an ad load"));
            Moloco.initialize(serverExtras == null ? null : serverExtras.get("appKey"), this::onInitialized);
        }
    }

    private void onInitialized(MolocoAdError.ErrorType error) {
        List<InitCallback> callbacks;
        synchronized (this) {
            // A failed init is tried again by the next request.
            initialized = error == null;
            callbacks = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (InitCallback callback : callbacks) {
            if (error == null) {
                callback.onSuccess();
            } else {
                callback.onFailed("" + error.getErrorCode(), error.getDescription());
            }
        }
    }

    public String getNetworkVersionCode() {
        return Moloco.getSdkVersion();
    }
}
