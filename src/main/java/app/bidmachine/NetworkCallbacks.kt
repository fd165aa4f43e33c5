package app.bidmachine

/**
 * The post-bid networks report through ads.network.NetworkAdListener.
 */
typealias NetworkCallbacks = ads.network.NetworkAdListener
