package co.mellavo.crux_sdk_android.compliance

import co.mellavo.crux_sdk_android.utils.CruxNativeResponse

/**
 * Receives the results of the compliance plugin's steps; each does nothing unless overridden.
 */
open class ComplianceCMPCallbacks {
    open fun onCMPInitialisedCallback(cruxNativeResponse: CruxNativeResponse) {}

    open fun onCMPResponseCallback(cruxNativeResponse: CruxNativeResponse) {}

    open fun onConsentsReceivedCallback(cruxNativeResponse: CruxNativeResponse) {}

    open fun onTCStringResponseCallback(cruxNativeResponse: CruxNativeResponse) {}
}
