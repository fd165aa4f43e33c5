package audiomodel

import adunit.AdUnit2
import app.admon2.AdmonSdk

/**
 * The shared part of the audio caching's ad unit models: the units of one mediation source, made
 * by [createUnits] when a unit is first needed, and requested once that source's SDK has started.
 */
abstract class AudioAdModel(private val mediationSource: Int) {
    private val units: List<AdUnit2> by lazy { createUnits() }

    protected abstract fun createUnits(): List<AdUnit2>

    fun getAdUnits(): List<AdUnit2> = units

    fun getAdUnitForName(name: String): AdUnit2? = units.firstOrNull { it.name == name }

    /**
     * Once the model's source has started, each unit is requested. Other sources are ignored.
     */
    suspend fun onSdkInitialized(mediationSource: Int) {
        if (mediationSource != this.mediationSource) return
        val decisionMaker = AdmonSdk.instance.mediation.getDecisionMaker() ?: return
        units.forEach { decisionMaker.sendRequestForAdUnit(it.name, "init") }
    }
}
