/*
 * Once mediation initialization completes, this initializes the Amazon config holder and then
 * notifies the decision maker.
 */
package ads.mediation.max

import decision.DecisionMaker
import amazon.AmazonConfig

class InitCompletionHandler(val decisionMaker: DecisionMaker) {
    fun onInitialized() {
        AmazonConfig.AmazonConfigHolder.getInstance().init()

        decisionMaker.onMediationSdkInitialized(1)
    }
}
