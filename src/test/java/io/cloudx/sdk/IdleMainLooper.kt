package io.cloudx.sdk

import org.robolectric.shadows.ShadowLooper

/** Idles the main looper until [done], for at most ten seconds: auctions and loads answer on it from other threads. */
internal fun idleMainLooperUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < deadline) {
        ShadowLooper.idleMainLooper()
        Thread.sleep(5)
    }
}
