/*
 * Links a Mintegral reward video object to Crackle listeners without a compile-time listener type.
 * The proxy built for the chosen interface routes every call to dispatchMbCallback, which picks
 * the Crackle callback by method name. If no interface is found, the load is failed with code -1
 * instead of binding.
 */
package ad.adapter

import com.mbridge.msdk.out.RewardInfo
import tech.jalvalor.core_sdk.AdsError
import tech.jalvalor.core_sdk.CrackleReward
import tech.jalvalor.core_sdk.listener.CrackleAdListener
import tech.jalvalor.core_sdk.listener.CrackleUserRewardListener
import java.lang.reflect.Method
import java.lang.reflect.Proxy

/**
 * Installs a dynamic proxy as the reward video listener of [target] and forwards its
 * callbacks to the given Crackle listeners. Falls back to the older listener class name
 * when the current one is not available.
 */
fun bindRewardListener(
    target: Any,
    crackleAdListener: CrackleAdListener,
    crackleUserRewardListener: CrackleUserRewardListener,
) {
    var listenerClass: Class<*>?
    try {
        // Referencing an absent class can throw an Error rather than an Exception, so both lookups
        // catch Throwable.
        listenerClass = com.mbridge.msdk.video.bt.module.orglistener.g_2::class.java
    } catch (_: Throwable) {
        try {
            listenerClass = Class.forName("com.mbridge.msdk.video.bt.module.b.g")
        } catch (_: Throwable) {
            listenerClass = null
        }
    }

    if (listenerClass != null) {
        val proxy = Proxy.newProxyInstance(listenerClass.classLoader, arrayOf(listenerClass)) { _, method, args ->
            dispatchMbCallback(
                crackleAdListener,
                crackleUserRewardListener,
                method,
                args
            )
            null
        }

        // getMethod matches exact parameter types, so the target must expose a public
        // setRewardVideoListener taking this interface, or the exception propagates.
        target.javaClass.getMethod("setRewardVideoListener", listenerClass).invoke(target, proxy)
    } else {
        crackleAdListener.onAdFailedToLoad(AdsError(-1, "Internal Error"))
    }
}

fun dispatchMbCallback(
    crackleAdListener: CrackleAdListener,
    crackleUserRewardListener: CrackleUserRewardListener,
    method: Method,
    args: Array<Any?>?
) {
    when (method.name) {
        "onVideoLoadSuccess" -> crackleAdListener.onAdLoaded(0.0)

        "onVideoLoadFail" -> crackleAdListener.onAdFailedToLoad(
            AdsError(0, args?.getOrNull(1) as? String ?: "")
        )

        "onShowFail" -> crackleAdListener.onAdFailedToShow(
            AdsError(0, args?.getOrNull(1) as? String ?: "")
        )

        "onAdShow" -> crackleAdListener.onAdDisplayed()
        "onVideoAdClicked" -> crackleAdListener.onAdClicked()

        "onAdClose" -> {
            crackleAdListener.onAdDismissed()
            val info = args?.getOrNull(1) as? RewardInfo
            // A counted reward is built only for a complete view; otherwise, including when the
            // second argument is not a RewardInfo, a default CrackleReward is sent.
            val reward = if (info?.isCompleteView == true) {
                val qty = try {
                    // A failed conversion yields 0 instead of aborting the close callback.
                    info.rewardAmount.toInt()
                } catch (_: Throwable) {
                    0
                }

                CrackleReward(
                    qty,
                    info.rewardName
                )
            } else CrackleReward()

            crackleUserRewardListener.onUserRewarded(reward)
        }
    }
}
