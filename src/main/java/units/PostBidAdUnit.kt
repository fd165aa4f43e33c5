package units

import ad.util.CoroutineLauncher
import ad.util.Logger2
import ad.util.Utils as AdUtils
import ads.dalvavel.DalvaVelNetwork
import app.admon2.AdmonSdk
import app.valvotia.HistoricalClient
import dalvavel.DalvaVelListener
import dalvavel.DalvaVelManager
import decision.DecisionMaker
import kotlinx.coroutines.Job
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * One post-bid unit (DalvaVel) of an ad type (1 interstitial, 3 rewarded): it bids the ad type on
 * the AdMob ("am"), BidMachine ("bd") and InMobi ("im") networks after the mediators.
 *
 * Once another source has loaded an ad of the type this session, a request round goes to every
 * network that has a placement for the type, with the user's average impression revenue (history)
 * as the floor; a round that is not answered in time is ended ("request_timeout"). The unit keeps
 * each network's loaded price and tells the decision maker its best one. A show goes to the best
 * paying network; the other loaded networks get a loss notice and drop their ads. When the ad is
 * gone (hidden, failed) the next round starts. While the app is paused no round starts.
 *
 * The unit hears the networks' events as their DalvaVelListener and hands them on to the
 * manager's listener (the decision maker side).
 */
abstract class PostBidAdUnit(
    private val listener: DalvaVelListener,
    private val env: HistoricalClient,
    protected val decisionMaker: DecisionMaker,
    val adType: Int,
    private val adUnitId: String,
) : DalvaVelListener {

    private val networks = ConcurrentHashMap<String, DalvaVelNetwork>()

    /** Network key to the revenue of one impression of its loaded ad. */
    private val loadedPrices = ConcurrentHashMap<String, Double>()

    /** Networks of the current round that have not answered yet. */
    private val pendingNetworks: MutableSet<String> = ConcurrentHashMap.newKeySet()

    private val requestId = AtomicInteger(0)

    /** A round is being sent (its floor is being read), so no second one starts meanwhile. */
    private val roundStarting = AtomicBoolean(false)

    @Volatile
    private var timeoutJob: Job? = null

    @Volatile
    private var retryJob: Job? = null

    /** The network whose ad is on screen, null for none. */
    @Volatile
    private var showingNetwork: String? = null

    @Volatile
    private var sessionAdLoadOtherSources = false

    @Volatile
    private var paused = false

    @Volatile
    var isUserEligible: Boolean = false
        private set

    /** A loaded ad is ready to show. */
    val isAdAvailable: Boolean
        get() = showingNetwork == null && loadedPrices.isNotEmpty()

    private fun typeCode(): String = if (adType == 1) "IT" else "RV"

    /** The per-network unit name ("PB_IT_Bidmachine"), as history and automation know it. */
    private fun networkAdUnitName(networkKey: String): String = "PB_" + typeCode() + "_" + when (networkKey) {
        "am" -> "Admob"
        "bd" -> "Bidmachine"
        "im" -> "Inmobi"
        else -> networkKey
    }

    private fun track(trackC: String, networkKey: String, extra: Map<String, String> = emptyMap()) {
        val data = mutableMapOf("network" to networkKey, "requestId" to requestId.get().toString())
        data.putAll(extra)
        DalvaVelManager.sendDalvaVelTracking(trackC, adType, data)
    }

    /**
     * The user gets the unit when the game has the ad type on, the user has not bought no-ads, and
     * some network has a placement for the type. The networks start their SDKs here.
     */
    fun initialize() {
        val adConfig = AdmonSdk.getInstance().admonConfig
        val typeEnabled = if (adType == 1) adConfig.mediationInterstitialEnabled() else adConfig.mediationRewardedVideoEnabled()
        if (!typeEnabled || adConfig.isUserNoAdsBuyer() || env.getUserNoAdsStatus()) {
            Logger2.d(TAG, "$adType: user not eligible")
            return
        }
        for (networkKey in NETWORK_KEYS) {
            try {
                val network = DalvaVelNetwork.create(this, networkKey)
                if (network.getPlacementId(adType).isNullOrBlank()) continue
                networks[networkKey] = network
                network.initialize()
            } catch (e: Exception) {
                Logger2.e(TAG, "$adType: $networkKey: could not start", e)
            }
        }
        isUserEligible = networks.isNotEmpty()
        Logger2.d(TAG, "$adType: eligible: $isUserEligible, networks: ${networks.keys}")
    }

    /** Another source has an ad of the type: post-bid may bid now. */
    fun setSessionAdLoadOtherSources(loaded: Boolean) {
        sessionAdLoadOtherSources = loaded
        if (loaded) checkReloadRequired()
    }

    /** Starts a round when the unit may bid and has neither an ad nor a round going. */
    fun checkReloadRequired() {
        if (!isUserEligible || paused || !sessionAdLoadOtherSources || showingNetwork != null) return
        if (loadedPrices.isNotEmpty() || pendingNetworks.isNotEmpty()) return
        if (!roundStarting.compareAndSet(false, true)) return
        CoroutineLauncher.launchDefault({
            try {
                sendLoadRequest()
            } finally {
                roundStarting.set(false)
            }
        }, { Logger2.e(TAG, "$adType: load round failed", it) })
    }

    private suspend fun sendLoadRequest() {
        // The floor is the user's average revenue of one impression of the type (0 without history).
        val floor = env.getAverageRevenueOfLastNImpressions(adType, FLOOR_IMPRESSIONS).coerceAtLeast(0.0)
        val sessionId = requestId.incrementAndGet()
        synchronized(this) {
            for ((networkKey, network) in networks) {
                if (network.isRequestActive(adType)) continue
                // Marked before the request, as its answer may come before the request returns.
                pendingNetworks.add(networkKey)
                val sent = if (adType == 1) network.sendInterLoadRequest(floor, sessionId)
                else network.sendRewardedLoadRequest(floor, sessionId)
                if (!sent) {
                    pendingNetworks.remove(networkKey)
                } else {
                    env.onAdRequest(networkAdUnitName(networkKey))
                    track("request", networkKey, mapOf("floor" to AdUtils.toNonScientificString(floor * 1000)))
                }
            }
        }
        Logger2.d(TAG, "$adType: round $sessionId at floor $floor sent to $pendingNetworks")
        if (pendingNetworks.isNotEmpty()) {
            timeoutJob?.cancel()
            timeoutJob = CoroutineLauncher.scheduleTask({ endRound(sessionId) }, REQUEST_TIMEOUT_MS)
        } else {
            scheduleRetry()
        }
    }

    /** Ends what is left of the round: each network still loading fails with "request_timeout". */
    private fun endRound(sessionId: Int) {
        if (sessionId != requestId.get()) return
        for (networkKey in pendingNetworks.toList()) {
            val network = networks[networkKey] ?: continue
            if (network.isRequestActive(adType)) network.terminateRequest(adType, sessionId)
            else pendingNetworks.remove(networkKey)
        }
    }

    private fun scheduleRetry() {
        retryJob?.cancel()
        retryJob = CoroutineLauncher.scheduleTask({ checkReloadRequired() }, RETRY_DELAY_MS)
    }

    /**
     * Shows the best paying loaded network's ad; the other loaded networks lose to it. A network
     * that cannot show after all drops out and the next one is tried.
     */
    @Synchronized
    fun showRequest(): Boolean {
        if (showingNetwork != null) return false
        for ((networkKey, price) in loadedPrices.entries.sortedByDescending { it.value }) {
            val network = networks[networkKey] ?: continue
            showingNetwork = networkKey
            val shown = if (adType == 1) network.sendInterShowRequest() else network.sendRewardedShowRequest()
            loadedPrices.remove(networkKey)
            if (shown) {
                track("show", networkKey, mapOf("price" to AdUtils.toNonScientificString(price * 1000)))
                for (loser in loadedPrices.keys.toList()) {
                    networks[loser]?.sendLossNotifAndDestroy(adType, networkKey, price, mutableMapOf("reason" to "lost_to_$networkKey"))
                    loadedPrices.remove(loser)
                }
                return true
            }
            showingNetwork = null
        }
        return false
    }

    fun onAppPaused() {
        paused = true
        timeoutJob?.cancel()
        retryJob?.cancel()
    }

    /** A round left open over the pause is ended now; otherwise a new one may start. */
    fun onAppResume() {
        paused = false
        if (pendingNetworks.isNotEmpty()) endRound(requestId.get()) else checkReloadRequired()
    }

    // -- Network events (through the networks' listener) ---------------------

    override fun onSdkInitialized(network: String) {
        listener.onSdkInitialized(network)
        checkReloadRequired()
    }

    override fun onAdLoaded(
        adUnitId: String,
        ecpm: Double,
        networkKey: String,
        networkPlacement: String,
        creativeId: String?,
        leftAdUnit: String?
    ) {
        pendingNetworks.remove(networkKey)
        loadedPrices[networkKey] = ecpm
        env.onAdLoaded(networkAdUnitName(networkKey))
        track("loaded", networkKey, mapOf("current_used_cpm" to AdUtils.toNonScientificString(ecpm * 1000)))
        if (pendingNetworks.isEmpty()) timeoutJob?.cancel()
        // The decision maker hears the unit's best price.
        val best = loadedPrices.maxByOrNull { it.value } ?: return
        listener.onAdLoaded(this.adUnitId, best.value, best.key, networkPlacement, creativeId, leftAdUnit)
    }

    override fun onAdLoadFailed(adUnitId: String, networkKey: String, errorMessage: String) {
        pendingNetworks.remove(networkKey)
        env.onAdLoadFailed(networkAdUnitName(networkKey))
        track("load_failed", networkKey, mapOf("error" to errorMessage))
        if (pendingNetworks.isEmpty()) {
            timeoutJob?.cancel()
            if (loadedPrices.isEmpty()) {
                listener.onAdLoadFailed(this.adUnitId, networkKey, errorMessage)
                scheduleRetry()
            }
        }
    }

    override fun onAdDisplayed(
        adUnitId: String,
        revenue: Double,
        network: String,
        networkPlacement: String,
        adType: Int,
        ecpm: Double
    ) {
        track("displayed", showingNetwork ?: network, mapOf("revenue" to AdUtils.toNonScientificString(revenue)))
        listener.onAdDisplayed(this.adUnitId, revenue, network, networkPlacement, adType, ecpm)
    }

    override fun onAdDisplayFailed(adUnitId: String, networkPlacement: String, adType: Int, errorMessage: String) {
        track("display_failed", showingNetwork ?: "", mapOf("error" to errorMessage))
        showingNetwork = null
        listener.onAdDisplayFailed(this.adUnitId, networkPlacement, adType, errorMessage)
        checkReloadRequired()
    }

    override fun onAdClicked(adUnitId: String, networkPlacement: String, adType: Int) {
        listener.onAdClicked(this.adUnitId, networkPlacement, adType)
    }

    override fun onUserRewarded(adUnitId: String, networkPlacement: String, placementId: Int) {
        listener.onUserRewarded(this.adUnitId, networkPlacement, placementId)
    }

    override fun onAdHidden(adUnitId: String, networkPlacement: String, adType: Int) {
        showingNetwork = null
        listener.onAdHidden(this.adUnitId, networkPlacement, adType)
        checkReloadRequired()
    }

    override fun sendViewRequestTracking(requestId: Int, adType: Int, networkPlacementId: String) {
        DalvaVelManager.sendDalvaVelTracking(
            "view_request", adType,
            mapOf("requestId" to requestId.toString(), "network_placement" to networkPlacementId)
        )
    }

    private companion object {
        const val TAG = "DalvaVel:"
        val NETWORK_KEYS = listOf("am", "bd", "im")
        const val FLOOR_IMPRESSIONS = 10
        const val REQUEST_TIMEOUT_MS = 30_000L
        const val RETRY_DELAY_MS = 60_000L
    }
}
