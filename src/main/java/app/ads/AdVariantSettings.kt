/*
 * Stores a numeric variant and a user-type string for each ad format, starting at 0 and "d", and
 * renders all of them as one line.
 */
package app.ads

class  AdVariantSettings {
    var bannerVariant: Int = 0
    var interstitialVariant: Int = 0
    var videoVariant: Int = 0
    var appOpenVariant: Int = 0

    var bannerUserType: String = "d";
    var interstitialUserType: String = "d";
    var videoUserType: String = "d";
    var appOpenUserType: String = "d";

    /**
     * The order is banner, interstitial, video, appOpen, with the variant before the user type;
     * with defaults the line starts "bannerVariant: 0, bannerUserType: d".
     */
    override fun toString(): String {
        return "bannerVariant: $bannerVariant, bannerUserType: $bannerUserType, " +
                "interstitialVariant: $interstitialVariant, interstitialUserType: $interstitialUserType, " +
                "videoVariant: $videoVariant, videoUserType: $videoUserType, " +
                "appOpenVariant: $appOpenVariant, appOpenUserType: $appOpenUserType"
    }
}
