package io.cloudx.sdk.adapter

/** A network's app-open ad; it reports through its [CloudXAppOpenAdapterListener]. */
abstract class CloudXAppOpenAdapter : CloudXFullscreenAdapter()

/** Builds a network's app-open adapter (see AdapterFactories.appOpens). */
fun interface CloudXAppOpenAdapterFactory {
    fun create(params: CloudXAppOpenAdapterParams): CloudXAppOpenAdapter
}
