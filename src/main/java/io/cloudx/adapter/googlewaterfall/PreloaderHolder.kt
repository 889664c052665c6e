package io.cloudx.adapter.googlewaterfall

/** The waterfall preloader the initializer started; the adapters take their ads from it. */
internal object PreloaderHolder {
    @Volatile
    private var preloader: GoogleWaterfallPreloader? = null

    fun get(): GoogleWaterfallPreloader? = preloader

    fun set(value: GoogleWaterfallPreloader?) {
        preloader = value
    }
}
