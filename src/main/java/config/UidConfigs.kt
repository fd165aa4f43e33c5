package config

/**
 * UID2 operator settings for staging (test mode) and production: the operator url, and the
 * subscription id and public key the game's UID2 account gives for client-side identity
 * generation. The values here are placeholders that a release replaces.
 */
object UidConfigs {
    val AD_UID_STAGING_CONFIG: Map<String, String> = mapOf(
        "url" to "https://operator-integ.uid.example",
        "subscriptionId" to "YOUR_UID2_STAGING_SUBSCRIPTION_ID",
        "publicKey" to "YOUR_UID2_STAGING_PUBLIC_KEY"
    )

    val AD_UID_PROD_CONFIG: Map<String, String> = mapOf(
        "url" to "https://operator.uid.example",
        "subscriptionId" to "YOUR_UID2_SUBSCRIPTION_ID",
        "publicKey" to "YOUR_UID2_PUBLIC_KEY"
    )
}
