package belvavo

import ad.util.Logger2
import app.admon2.AdmonSdk

/**
 * Whether this user gets multi mediation (BelvaVo) when the game has the feature on: the user must
 * be in a test variant (above 0) of the experiment "admon_belvavo". Decided once per session.
 */
class BelvaVoChecker private constructor() {
    private var checked = false
    private var enabled = false

    @Synchronized
    fun checkIsBelvaVoEnabled(): Boolean {
        if (!checked) {
            enabled = try {
                AdmonSdk.getInstance().admonConfig.getExperimentVariant(EXPERIMENT) > 0
            } catch (e: Exception) {
                Logger2.e("BelvaVo:", "BelvaVoChecker: could not read the experiment", e)
                false
            }
            checked = true
            Logger2.d("BelvaVo:", "BelvaVoChecker: multi mediation enabled: $enabled")
        }
        return enabled
    }

    companion object {
        const val EXPERIMENT = "admon_belvavo"

        val instance: BelvaVoChecker by lazy { BelvaVoChecker() }
    }
}
