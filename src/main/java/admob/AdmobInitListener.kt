package admob

import decision.DecisionMaker

/**
 * Tells the DecisionMaker that AdMob, mediator id 5, finished initializing.
 */
class AdmobInitListener(private val decisionMaker : DecisionMaker) : AdmobInitCallback {

    override fun onInitialized() {
        // 5 identifies AdMob as the mediator
        decisionMaker.onMediationSdkInitialized(5)
    }

}
