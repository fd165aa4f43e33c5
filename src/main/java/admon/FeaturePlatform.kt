package admon

import app.admon2.UidApi
import app.admon2.UidTokenBridge

/**
 * The Android feature platform that FeatureController keeps as featurePlatform.
 */
fun getFeaturePlatform(): UidApi = UidTokenBridge()
