package adapter.bidmachine

/**
 * The external flow's manager is the one AnalyticsTracker: it starts the external waterfall and
 * keeps its request and shown-network bookkeeping.
 */
typealias ExternalFlowManager = AnalyticsTracker
