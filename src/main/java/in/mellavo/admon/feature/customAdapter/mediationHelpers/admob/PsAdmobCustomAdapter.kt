package `in`.mellavo.admon.feature.customAdapter.mediationHelpers.admob

import android.content.Context
import com.google.android.gms.ads.VersionInfo
import com.google.android.gms.ads.mediation.Adapter
import com.google.android.gms.ads.mediation.InitializationCompleteCallback
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationConfiguration
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration

/**
 * The custom-event adapter AdMob creates for the external flow: it sets up the one ECA event
 * manager and answers rewarded requests with an [AdMobRewardedAd], which goes through the manager
 * to the external rewarded adapter.
 */
class PsAdmobCustomAdapter : Adapter() {

    companion object {
        @Volatile
        private var ecaEventManager: EcaEventManager? = null

        fun getEcaEventManager(): EcaEventManager? = ecaEventManager

        /**
         * Creates the manager once; later calls keep it.
         */
        @Synchronized
        fun initializeEventManager(context: Context) {
            if (ecaEventManager == null) {
                ecaEventManager = EcaEventManager()
            }
        }

        private val VERSION = VersionInfo(1, 0, 0)
    }

    override fun initialize(
        context: Context,
        initializationCompleteCallback: InitializationCompleteCallback,
        mediationConfigurations: List<MediationConfiguration>
    ) {
        initializeEventManager(context)
        initializationCompleteCallback.onInitializationSucceeded()
    }

    override fun getVersionInfo(): VersionInfo = VERSION

    override fun getSDKVersionInfo(): VersionInfo = VERSION

    override fun loadRewardedAd(
        mediationRewardedAdConfiguration: MediationRewardedAdConfiguration,
        callback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
    ) {
        AdMobRewardedAd(mediationRewardedAdConfiguration, callback).loadAd()
    }
}
