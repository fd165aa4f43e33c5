/*
 * Decides whether to show a full-screen ad when the app moves from one screen to another, and
 * keeps the counters that limit how often this happens. initialize loads a runtime configuration
 * chosen by experiment variant. updateEligibility then checks calendar-day and puzzle-number gates
 * and, if they pass, resets or restores the saved counters. After that the host reports events:
 * onScreenChange schedules and may show an ad, onAdDisplayed and onPuzzleClear move the frequency
 * counters, and onAppPause persists them. onScreenChange, onAdDisplayed, onPuzzleClear and
 * saveData all return early unless featureEligible is set, and only updateEligibility sets it.
 */
package feature.screentransition

import feature.AdFeature
import ad.util.Utils as AdUtils
import ad.util.AppKeyProvider
import ad.util.EligibilityChecker
import ad.util.Logger2
import app.admon.settings.HistoricalClient
import app.health.FeatureHealth
import `in`.mellavo.admon.util.tracking.TrackingManager
import app.admon2.AdmonSdk as SdkSingleton
import com.russhwolf.settings.Settings as KeyValueStore

class ScreenTransitionAds : AdFeature {
    /**
     * Assigned only in updateEligibility once the feature is eligible. loadSavedData and saveData
     * dereference it with !!, and their callers catch and log any failure.
     */
    private var preferences: KeyValueStore? = null

    /**
     * Set only after both loadRuntime and updateEligibility have run, so a failed runtime load
     * lets a later initialize call try again.
     */
    private var initialized = false
    /**
     * Assigned only in loadRuntime when the variant is not 0, and reading it before then throws
     * UninitializedPropertyAccessException. onPayerStatusUpdate and most getters read it without a
     * featureEligible guard, so they need loadRuntime to have assigned it.
     */
    private lateinit var screenTransitionAdsRuntime: ScreenTransitionAdsRuntime

    // state variables
    private var currentScreen: String = ""
    /**
     * False until updateEligibility passes. checkTriggerConditions sets it back to false when the
     * calendar-day or no-ads check fails, which stops all further handling until updateEligibility
     * succeeds again.
     */
    private var featureEligible: Boolean = false
    private var itAdsEligible: Boolean = false
    /**
     * Set by resetDailyData so that checkAndUpdateFeatureEligibility does not overwrite the
     * freshly zeroed counters with the values saved earlier.
     */
    private var dayResetDone = false
    /**
     * Counts the screen changes still required before an ad may show, and any value above 0 blocks
     * the trigger. It starts at transitionFreqThreshold and drops by one on each change to a new
     * screen listed in eligibleScreensData. With a threshold of 3, the third such change brings it
     * to 0, and that same call can show an ad.
     */
    private var transitionCount = 0
    /**
     * Counts the eligible puzzles that must still be cleared before an ad may show again,
     * persisted as STA_PUZ_GAP.
     */
    private var puzzleGap = 0
    /**
     * Counts ads shown since the last eligible puzzle clear, persisted as STA_SEEN and capped by
     * maxScreenTransitionAds.
     */
    private var adsSeen = 0
    /**
     * Holds a pending show chosen by isTransitionEligible while it is held back because a popup is
     * expected or on screen.
     */
    private var showScheduled = false
    private var expectingPopUp = false
    /**
     * Marks the time after which a held show is dropped, and is -1 when no popup is expected. It
     * is set two units of AdUtils.currentTimestamp past the screen change.
     */
    private var showScheduleDeadline = -1L

    /**
     * Missing keys read as 0, which means no gap and no ads seen.
     */
    private fun loadSavedData(preferences: KeyValueStore) {
        puzzleGap = preferences.getInt("STA_PUZ_GAP", 0)
        adsSeen = preferences.getInt("STA_SEEN", 0)
        Logger2.d("Feature:", "sta: load: puzzleGap $puzzleGap")
        Logger2.d("Feature:", "sta: load: numAdsSeenOnAPuzzle $adsSeen")
    }

    /**
     * Only failures are tracked, with the screens reported as "from@to". Passing transitions send
     * nothing.
     */
    private fun logTransitionEligibility(newScreen: String, isCurTransitionEligible: Boolean, currentScreen: String) {
        if (!isCurTransitionEligible) {
            TrackingManager.instance.track(
                "ad_tracking_max", "screen_transition",
                "transition_eligibility_fail", "$currentScreen@$newScreen",
                "screen_switch", "", ""
            )
        }
    }

    /**
     * Runs every gate and records each outcome instead of stopping at the first failure, so one
     * trigger_fail event carries the full set. It returns true only when no check cleared toPass.
     * The two early returns send no tracking.
     */
    private fun checkTriggerConditions(newScreen: String, currentScreen: String): Boolean {
        if (!featureEligible) {
            return false
        }

        if (SdkSingleton.instance.mediation.isAnyFullScreenAdPlaying()) {
            // not showing an ad in this case, even if it is available
            return false
        }

        // track tracking values and status
        val trackingEvents = Array(11) { "0" } // Array to track 0 or 1 for each event
        // Slots 0 to 5 hold the six cooldowns, 6 the puzzle gap, 7 the per-puzzle cap, 8 the
        // transition count, 9 ad availability and 10 the calendar-day/no-ads check. Joined with
        // "@", a single cooldown failure gives "1@0@0@0@0@0@0@0@0@0@0".
        val trackingValues = Array(11) { "0" } // Array to track values for each event
        var toPass = true

        // checking everything separately
        var timeSinceLastClose = SdkSingleton.instance.getTimeSinceLastClose(7)
        // Each cooldown block reads the time since the last close for one ad kind. A cooldown of
        // -1 disables its check; otherwise the check fails while the elapsed time is at or below
        // the cooldown. With a cooldown of 30 and 12 elapsed, cooldownLeft is 18, and that value
        // is reported.
        var cooldownLeft = screenTransitionAdsRuntime.screenTransitionAdsCooldown - timeSinceLastClose
        Logger2.d("Feature:", "sta: checkTriggerConditions: screen transition cooldown left $cooldownLeft")
        if ((screenTransitionAdsRuntime.screenTransitionAdsCooldown != -1) && (
                    timeSinceLastClose <= screenTransitionAdsRuntime.screenTransitionAdsCooldown)) {
            trackingEvents[0] = "1"
            trackingValues[0] = cooldownLeft.toString()
            toPass = false
        }

        timeSinceLastClose = SdkSingleton.instance.getTimeSinceLastClose(4)
        cooldownLeft = screenTransitionAdsRuntime.appOpenAdsCooldown - timeSinceLastClose
        Logger2.d("Feature:", "sta: checkTriggerConditions: app open cooldown left $cooldownLeft")
        if ((screenTransitionAdsRuntime.appOpenAdsCooldown != -1) &&
                (timeSinceLastClose <= screenTransitionAdsRuntime.appOpenAdsCooldown)) {
            trackingEvents[1] = "1"
            trackingValues[1] = cooldownLeft.toString()
            toPass = false
        }

        timeSinceLastClose = SdkSingleton.instance.getTimeSinceLastClose(6)
        cooldownLeft = screenTransitionAdsRuntime.audioAdsCooldown - timeSinceLastClose
        Logger2.d("Feature:", "sta: checkTriggerConditions: audio ad cooldown left $cooldownLeft")
        if ((screenTransitionAdsRuntime.audioAdsCooldown != -1) && (
                    timeSinceLastClose <= screenTransitionAdsRuntime.audioAdsCooldown)) {
            trackingEvents[2] = "1"
            trackingValues[2] = cooldownLeft.toString()
            toPass = false
        }

        timeSinceLastClose = SdkSingleton.instance.getTimeSinceLastClose(1)
        cooldownLeft = screenTransitionAdsRuntime.itAdsCooldown - timeSinceLastClose
        Logger2.d("Feature:", "sta: checkTriggerConditions: it ad cooldown left $cooldownLeft")
        if ((screenTransitionAdsRuntime.itAdsCooldown != -1) && (
                    timeSinceLastClose <= screenTransitionAdsRuntime.itAdsCooldown)) {
            trackingEvents[3] = "1"
            trackingValues[3] = cooldownLeft.toString()
            toPass = false
        }

        timeSinceLastClose = SdkSingleton.instance.getTimeSinceLastClose(3)
        cooldownLeft = screenTransitionAdsRuntime.rvAdsCooldown - timeSinceLastClose
        Logger2.d("Feature:", "sta: checkTriggerConditions: rv ad cooldown left $cooldownLeft")
        if ((screenTransitionAdsRuntime.rvAdsCooldown != -1) &&
                (timeSinceLastClose <= screenTransitionAdsRuntime.rvAdsCooldown)) {
            trackingEvents[4] = "1"
            trackingValues[4] = cooldownLeft.toString()
            toPass = false
        }

        timeSinceLastClose = SdkSingleton.instance.getTimeSinceLastClose(5)
        cooldownLeft = screenTransitionAdsRuntime.midPuzzleAdsCooldown - timeSinceLastClose
        Logger2.d("Feature:", "sta: checkTriggerConditions: mid puzzle ad cooldown left $cooldownLeft")
        if ((screenTransitionAdsRuntime.midPuzzleAdsCooldown != -1) &&
                (timeSinceLastClose <= screenTransitionAdsRuntime.midPuzzleAdsCooldown)) {
            trackingEvents[5] = "1"
            trackingValues[5] = cooldownLeft.toString()
            toPass = false
        }

        Logger2.d("Feature:", "sta: checkTriggerConditions: puzzle gap $puzzleGap")
        // The gap blocks only when no ad has been seen on the current puzzle. After an ad, adsSeen
        // is at least 1, so further ads on that same puzzle are limited by the cap check below
        // instead.
        if ((puzzleGap > 0) && (adsSeen <= 0)) {
            trackingEvents[6] = "1"
            trackingValues[6] = puzzleGap.toString()
            toPass = false
        }

        Logger2.d("Feature:", "sta: checkTriggerConditions: ads seen $adsSeen")
        if (adsSeen >= screenTransitionAdsRuntime.maxScreenTransitionAds) {
            trackingEvents[7] = "1"
            trackingValues[7] = adsSeen.toString()
            toPass = false
        }

        Logger2.d("Feature:", "sta: checkTriggerConditions: transition count $transitionCount")
        // Only a fully counted-down transitionCount passes. The count reaches 0 through
        // onScreenChange, and onAdDisplayed resets it.
        if (transitionCount > 0) {
            trackingEvents[8] = "1"
            trackingValues[8] = transitionCount.toString()
            toPass = false
        }

        val ad = SdkSingleton.instance.mediation.isScreenTransitionAdsAvailable()
        Logger2.d("Feature:", "sta: checkTriggerConditions: ad available $ad")
        if (!ad) {
            trackingEvents[9] = "1"
            trackingValues[9] = "0"
            toPass = false
        }

        // pnp eligibility
        val cal = SdkSingleton.instance.applicationData.getCalendarDay()
        val isPayer = SdkSingleton.instance.applicationData.getPayerStatus()
        // Index 0 holds the minimum calendar day for payers and index 1 the minimum for everyone
        // else.
        val eligibleDiff = screenTransitionAdsRuntime.eligibleDiff[if (isPayer) 0 else 1]
        val userNoAdsStatus = SdkSingleton.instance.featureController.historicalClient.getUserNoAdsStatus()
        Logger2.d("Feature:", "sta: checkTriggerConditions: pnp: calendar - minDiff - noAdsStatus $cal - $eligibleDiff - $userNoAdsStatus")
        // saveData runs before featureEligible is cleared because saveData does nothing once the
        // feature is ineligible. With a payer whose minimum is 3 on day 1, the recorded value is
        // "true_3_1_false".
        if (cal < eligibleDiff || userNoAdsStatus) {
            saveData()
            featureEligible = false
            trackingEvents[10] = "1"
            trackingValues[10] = isPayer.toString() + "_" + eligibleDiff + "_" + cal + "_" + userNoAdsStatus
            toPass = false
        }

        if (!toPass) {
            Logger2.d("Feature:", "sta: checkTriggerConditions: not showing ad: trigger fail state " +
                            trackingEvents.joinToString("@"))
            TrackingManager.instance.track(
                "ad_tracking_max", "screen_transition",
                "trigger_fail", trackingEvents.joinToString("@"),
                trackingValues.joinToString("@"), "$currentScreen@$newScreen", ""
            )
            return false
        }

        return true
    }

    /**
     * Called only on the first session of the day. It does nothing unless featureEligible is set,
     * which updateEligibility does just before calling it.
     */
    private fun resetDailyData() {
        if (!featureEligible) {
            return
        }

        puzzleGap = 0
        adsSeen = 0

        saveData()
        dayResetDone = true
        Logger2.d("Feature:", "sta: resetting data on day change")
    }

    /**
     * A no-ads user returns before any health report and leaves featureEligible unchanged. On
     * success the order matters: featureEligible is set first so that resetDailyData and saveData
     * act, and preferences is assigned before checkAndUpdateFeatureEligibility because
     * loadSavedData dereferences it.
     */
    override suspend fun updateEligibility() {
        if (SdkSingleton.instance.featureController.historicalClient.getUserNoAdsStatus()) {
            return
        }

        // populating failedModuleStates, failedModuleValues and isModuleEligible
        val failedModuleStates  = StringBuilder()
        val failedModuleValues = StringBuilder()
        var isModuleEligible = true

        // pnp eligibility
        if (!EligibilityChecker.isPayerEligibleDiffEligible(
                listOf(screenTransitionAdsRuntime.eligibleDiff[0], screenTransitionAdsRuntime.eligibleDiff[1]))) {
            // Each failed check appends one "@"-terminated entry to both builders. For example,
            // failing both checks gives "calendar_day@puzzle_num@" with values such as "2@-1@".
            failedModuleStates.append("calendar_day@")
            failedModuleValues.append(SdkSingleton.instance.applicationData.getCalendarDay())
                .append("@")
            isModuleEligible = false
        }

        // puzzle num eligibility
        if (SdkSingleton.instance.applicationData.getPuzzle() != -1) {
            // A puzzle number of -1 skips this check and counts as a failure, with -1 reported as
            // its value.
            if (!EligibilityChecker.isUserPuzzleNumEligible(screenTransitionAdsRuntime.minPuzzle)) {
                failedModuleStates.append("puzzle_num@")
                failedModuleValues.append(SdkSingleton.instance.applicationData.getPuzzle())
                    .append("@")
                isModuleEligible = false
            }
        } else {
            failedModuleStates.append("puzzle_num@")
            failedModuleValues.append(SdkSingleton.instance.applicationData.getPuzzle()).append("@")
            isModuleEligible = false
        }

        FeatureHealth.checkEligibility(
            "ScreenTransition", isModuleEligible, failedModuleStates.toString(),
            failedModuleValues.toString()
        )

        if (!isModuleEligible) {
            return
        }

        featureEligible = true
        Logger2.d("Feature:", "sta: Feature eligible")

        // state initialization
        transitionCount = screenTransitionAdsRuntime.transitionFreqThreshold

        // plain settings preferences
        preferences = HistoricalClient.getInstance().primitiveSettings

        // Computed here and again in onPayerStatusUpdate. getItAdsEligibility further masks it
        // with featureEligible.
        itAdsEligible = EligibilityChecker.isPayerEligibleDiffEligible(screenTransitionAdsRuntime.itCompareEligibleDiff)

        checkAndUpdateFeatureEligibility()
    }

    override fun loadRuntime(): Boolean {
        // Variant 0 turns the feature off, and 1 and 2 pick one of two runtime sets. Any other
        // variant passes an empty string, which leaves the result to loadRuntimes.
        val experimentVariant = SdkSingleton.instance.admonConfig.getExperimentVariant("admon_screen_transition_ads")
        if (experimentVariant == 0) {
            Logger2.d("Feature:", "sta: Feature in control, returning")
            return false
        }
        val runtimeString = if (experimentVariant == 1) {
            SdkSingleton.instance.admonConfig.getRuntime("admon_sta_set1")
        } else if (experimentVariant == 2) {
            SdkSingleton.instance.admonConfig.getRuntime("admon_sta_set2")
        } else { "" }

        // A fresh runtime object is built on each call, so a reload replaces the whole
        // configuration. The sanity result is reported to FeatureHealth and also returned.
        screenTransitionAdsRuntime = ScreenTransitionAdsRuntime()
        val sanityPass = screenTransitionAdsRuntime.loadRuntimes(runtimeString)
        FeatureHealth.checkRuntime("ScreenTransition", sanityPass, runtimeString, screenTransitionAdsRuntime.toString())
        return sanityPass
    }

    override suspend fun initialize() {
        if (initialized) {
            return
        }
        // load runtime into state variables
        if (!loadRuntime()) {
            return
        }
        // update eligibility and load state variables if runtime is loaded successfully
        updateEligibility()
        // mark feature as initialized
        initialized = true
    }

    /**
     * In eligibleScreensData, a new-screen value of -1 vetoes the transition, a current value of 1
     * or 2 allows leaving, and a new value of 0 or 2 allows entering. Leaving a 0 screen for a 1
     * screen returns false and is tracked, while leaving a 1 screen for a 0 screen returns true.
     * Screens missing from the map and invalid IDs return false without tracking.
     */
    private fun isTransitionEligible(newScreenID: String, curScreenID: String): Boolean {
        var isCurTransitionEligible = false
        if (AdUtils.isValidString(curScreenID) && AdUtils.isValidString(newScreenID)) {

            val isCurScreenIdPuzzle = AppKeyProvider.staEligiblePuzzleScreens().contains(curScreenID)
            val isNewScreenIdPuzzle = AppKeyProvider.staEligiblePuzzleScreens().contains(newScreenID)

            // When neither screen is a puzzle screen, both must be in the map and
            // otherScreensTransitionSwitch must be on. Otherwise puzzleTransitionSwitch governs
            // and only the non-puzzle side's value is checked.
            if (!isCurScreenIdPuzzle && !isNewScreenIdPuzzle) {
                // both cur screen and new screen have to be in our targeted list for transition eligibility
                if (screenTransitionAdsRuntime.eligibleScreensData.containsKey(newScreenID)) {
                    if (screenTransitionAdsRuntime.eligibleScreensData.containsKey(curScreenID)) {

                        if (!screenTransitionAdsRuntime.otherScreensTransitionSwitch) {
                            Logger2.d("Feature:", "sta: other screen transition switch is off")
                            return false
                        }

                        val curScreenValue = screenTransitionAdsRuntime.eligibleScreensData[curScreenID]
                        val newScreenValue = screenTransitionAdsRuntime.eligibleScreensData[newScreenID]

                        if (newScreenValue == -1) {
                            // this is overriding even if cur screen is allowed
                            logTransitionEligibility(newScreenID, false, curScreenID)
                            return false
                        }

                        val isCurScreenAllowed = curScreenValue == 1 || curScreenValue == 2
                        val isNewScreenAllowed = newScreenValue == 0 || newScreenValue == 2

                        if (isCurScreenAllowed || isNewScreenAllowed) {
                            isCurTransitionEligible = true
                        }
                        logTransitionEligibility(newScreenID, isCurTransitionEligible, curScreenID)
                    }
                }
            } else {
                if (!screenTransitionAdsRuntime.puzzleTransitionSwitch) {
                    Logger2.d("Feature:", "sta: puzzle transition switch is off")
                    return false
                }
                Logger2.d("Feature:", "sta: puzzle screen transition switch is on, $isNewScreenIdPuzzle - $newScreenID - $isCurScreenIdPuzzle - $curScreenID - ${screenTransitionAdsRuntime.eligibleScreensData[curScreenID]}")
                // When both screens are puzzle screens, this branch needs the new screen in the
                // map, and otherwise the next branch needs the current one.
                if (isCurScreenIdPuzzle && screenTransitionAdsRuntime.eligibleScreensData.containsKey(newScreenID)) {
                    val newScreenValue = screenTransitionAdsRuntime.eligibleScreensData[newScreenID]
                    if (newScreenValue == 0 || newScreenValue == 2) {
                        isCurTransitionEligible = true
                    }
                    logTransitionEligibility(newScreenID, isCurTransitionEligible, curScreenID)
                } else if (isNewScreenIdPuzzle && screenTransitionAdsRuntime.eligibleScreensData.containsKey(curScreenID)) {
                    val curScreenValue = screenTransitionAdsRuntime.eligibleScreensData[curScreenID]
                    if (curScreenValue == 1 || curScreenValue == 2) {
                        isCurTransitionEligible = true
                    }
                    logTransitionEligibility(newScreenID, isCurTransitionEligible, curScreenID)
                }
            }

            Logger2.d("Feature:", "sta: isCurTransitionEligible: $isCurTransitionEligible")
        }

        return isCurTransitionEligible
    }

    fun onAppPause() {
        saveData()
    }

    fun onPayerStatusUpdate() {
        // Check if the user is eligible for IT ads based on payer status
        itAdsEligible = EligibilityChecker.isPayerEligibleDiffEligible(screenTransitionAdsRuntime.itCompareEligibleDiff)
    }

    /**
     * Clearing a listed puzzle type restarts the per-puzzle ad count and moves the gap one step
     * toward 0. With a runtime gap of 2, an ad leaves gap 3 and seen 1. The clears then bring the
     * gap to 2 (blocked), 1 (blocked) and 0 (allowed).
     */
    fun onPuzzleClear(puzzleType: String) {
        if (!featureEligible) {
            return
        }

        if (!AppKeyProvider.staEligiblePuzzleTypes().contains(puzzleType)) {
            return
        }

        adsSeen = 0
        if (puzzleGap > 0) {
            puzzleGap -= 1
        } else {
            puzzleGap = 0
        }
        Logger2.d("Feature:", "sta: onPuzzleClear: puzzleGap - adsSeen $puzzleGap - 0")
    }

    suspend fun onScreenChange(
        newScreenID: String,
        isCurScreenPopUpOrExempt: Boolean,
        curScreenID: String,
        isExpectingPopUp: Boolean,
        isSuppressed: Boolean,
        isPopUpSessionLocked: Boolean
    ) {
        if (!featureEligible) {
            return
        }

        // Re-entering the screen already recorded as current does not count down.
        if (screenTransitionAdsRuntime.eligibleScreensData.containsKey(newScreenID) && currentScreen != newScreenID) {
            updateTransitionCount(false)
        }

        // A held show survives only while the next screen is the expected popup. Any ordinary
        // screen drops it, and the scheduling step below may schedule again for this transition.
        if (!isCurScreenPopUpOrExempt && (expectingPopUp && showScheduled)) {
            Logger2.d("Feature:", "sta: onScreenChange reset show schedule isCurScreenPopup - wasExpectingPopup: " +
                            "$isCurScreenPopUpOrExempt - $expectingPopUp")
            showScheduled = false
        }

        if (!isCurScreenPopUpOrExempt) {
            currentScreen = newScreenID
        } else if (showScheduled) {
            // While popups keep arriving, a held show is dropped once the deadline has passed, or
            // when the popup is not listed in popUpConsiderationVals. The second case is also
            // tracked.
            if (expectingPopUp && showScheduleDeadline < AdUtils.currentTimestamp) {
                showScheduled = false
            } else if (expectingPopUp && !screenTransitionAdsRuntime.popUpConsiderationVals.contains(newScreenID)) {
                Logger2.d("Feature:", "sta: onScreenChange reset show schedule unmatched popup: $newScreenID")
                showScheduled = false
                TrackingManager.instance.track(
                    "ad_tracking_max", "screen_transition",
                    "transition_eligibility_fail", "$curScreenID@$newScreenID",
                    newScreenID, "", ""
                )
            }
        }

        expectingPopUp = isExpectingPopUp
        // The deadline is renewed on every call, so each newly expected popup extends the hold.
        showScheduleDeadline = if (isExpectingPopUp) AdUtils.currentTimestamp + 2 else -1
        // Scheduling is skipped while a show is already held, so the earlier transition's decision
        // stays in force.
        if (!showScheduled && !isSuppressed && !isPopUpSessionLocked && !isCurScreenPopUpOrExempt) {
            showScheduled = isTransitionEligible(newScreenID, curScreenID)
        }
        Logger2.d("Feature:", "sta: onScreenChange isShowScheduled: $showScheduled")

        // The ad is attempted only on a non-popup screen with no popup pending. showScheduled is
        // cleared after the attempt even when checkTriggerConditions rejects it.
        if (isExpectingPopUp || isCurScreenPopUpOrExempt) {
            // the show schedule is kept as is while a popup is expected or shown
            Logger2.d("Feature:", "sta: onScreenChange expecting popup or current screen is popup, isShowScheduled: $showScheduled")
        } else if (showScheduled) {
            checkAndShowAd(newScreenID, curScreenID)
            showScheduled = false
        }
    }

    /**
     * Resets the gates for the next ad: transitionCount goes back to the threshold, adsSeen rises
     * by one and puzzleGap is reloaded. It also tracks the last and current sanitized screens as
     * "from@to".
     */
    fun onAdDisplayed() {
        if (!featureEligible) {
            return
        }

        TrackingManager.instance.track(
                "ad_tracking_max", "screen_transition",
                "screen_change", SdkSingleton.instance.applicationData.lastSanitizeScreen + "@" +
                                                    SdkSingleton.instance.applicationData.sanitizeScreen, "", "", "")

        updateTransitionCount(true)

        // puzzleGap is set to the runtime gap plus one because clearing the current puzzle, where
        // this ad was seen, uses up the first step.
        adsSeen++
        puzzleGap = screenTransitionAdsRuntime.puzzleGap + 1

        Logger2.d("Feature:", "sta: onAdDisplayed: puzzleGap - adsSeen $puzzleGap - $adsSeen")
    }

    /**
     * The trigger conditions are checked only here, at show time, after the transition itself was
     * found eligible.
     */
    private suspend fun checkAndShowAd(newScreenID: String, curScreenID: String) {
        if (checkTriggerConditions(newScreenID, curScreenID)) {
            SdkSingleton.instance.mediation.showScreenTransitionAds()
        }
    }

    /**
     * A count at 0 or below is held at 0, so 1 becomes 0 and 0 stays 0. A displayed ad restores
     * the full threshold.
     */
    private fun updateTransitionCount(isAdDisplayed: Boolean) {
        if (isAdDisplayed) {
            transitionCount = screenTransitionAdsRuntime.transitionFreqThreshold
        } else {
            if (transitionCount > 0) {
                transitionCount--
            } else {
                transitionCount = 0
            }
        }

        Logger2.d("Feature:", "sta: transition count $transitionCount")
    }

    /**
     * On the day's first session the counters are reset and saved; otherwise they are restored
     * from storage. Any exception, including from a null preferences, is logged and leaves the
     * in-memory values as they were.
     */
    private fun checkAndUpdateFeatureEligibility() {
        try {
            if (SdkSingleton.instance.applicationData.getFirstSessionOfTheDay()) {
                resetDailyData()
            }

            if (!dayResetDone) {
                loadSavedData(preferences!!)
            }
        } catch(e: Exception) {
            Logger2.e("Feature:", "sta: checkAndUpdateFeatureEligibility", e)
        }
    }

    /**
     * Writes the same keys that loadSavedData reads, and does nothing while the feature is
     * ineligible.
     */
    fun saveData() {
        if (!featureEligible) {
            return
        }
        try {
            preferences!!.putInt("STA_PUZ_GAP", puzzleGap)
            preferences!!.putInt("STA_SEEN", adsSeen)
            Logger2.d("Feature:", "sta: data saved: puzzleGap - adsSeen $puzzleGap - $adsSeen")
        } catch(e: Exception) {
            Logger2.e("Feature:", "sta: Could not parse save data", e)
        }
    }

    /**
     * Stops all event handling until updateEligibility next succeeds. The counters are not saved
     * first.
     */
    fun resetFeatureEligibility() {
        featureEligible = false
    }

    // Property forms of the getters below, for the callers that read them as properties
    @get:JvmName("featureEligibilityValue") val featureEligibility: Boolean get() = getFeatureEligibility()
    /**
     * Without JvmName, a property such as rewardFlowSwitch would compile to getRewardFlowSwitch(),
     * the same JVM signature as the function below.
     */
    @get:JvmName("rewardFlowSwitchValue") val rewardFlowSwitch: Boolean get() = getRewardFlowSwitch()
    @get:JvmName("rewardValueValue") val rewardValue: Int get() = getRewardValue()

    // Getter methods
    fun getFeatureEligibility(): Boolean {
        return featureEligible
    }

    fun getItAdsEligibility(): Boolean {
        // IT eligibility counts only while the feature itself is eligible.
        return if (!featureEligible) { false } else itAdsEligible
    }

    fun getShowCallDelayVal(): Int {
        return screenTransitionAdsRuntime.showCallDelay
    }

    fun getItCompareMultipliers(): DoubleArray {
        return doubleArrayOf(screenTransitionAdsRuntime.itCompareMultiplier1, screenTransitionAdsRuntime.itCompareMultiplier2)
    }

    fun getSplashScreenSwitch(): Boolean {
        return screenTransitionAdsRuntime.splashScreenSwitch
    }

    fun getAppOpenReloadAdUnits(): List<String> {
        return screenTransitionAdsRuntime.appOpenReloadAdUnits
    }

    fun getAppOpenAsStaReloadCpmThreshold(): Double {
        return screenTransitionAdsRuntime.appOpenReloadCpmThreshold
    }

    fun getAppOpenReloadAdUnitCount(): Int {
        // Reports 0 reload units while ineligible, whereas the other runtime getters return the
        // configured values either way.
        if (!featureEligible) {
            return 0
        }
        return screenTransitionAdsRuntime.appOpenReloadCount
    }

    fun getRewardValue(): Int {
        return screenTransitionAdsRuntime.rewardValue
    }

    fun getRewardFlowSwitch(): Boolean {
        return screenTransitionAdsRuntime.rewardFlow
    }
}
