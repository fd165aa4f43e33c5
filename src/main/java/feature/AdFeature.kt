package feature

/**
 * A feature module that FeatureController starts: it loads its runtime for the user's experiment
 * variant, then decides whether the user is eligible.
 */
interface AdFeature {
    /** Loads the runtime and, when that succeeds, the eligibility. */
    suspend fun initialize()

    /** Reads the runtime of the user's experiment variant; false when there is none or it does not parse. */
    fun loadRuntime(): Boolean

    /** Decides from the loaded runtime and the user's state whether the feature is on. */
    suspend fun updateEligibility()
}
