// Stand-in for the Evtavio audio-ad SDK's core (not served by any registry): the views and
// settings an app hands to playAd.
package com.evtavio.sdk.data.models

import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.evtavio.sdk.data.enums.BannerSize

/** The companion banner's size and the container it is drawn into. */
class BannerConfiguration(bannerSize: BannerSize, val container: ViewGroup)

/** The countdown text and the progress bar that show the time left. */
class CountdownConfiguration(countdownText: TextView, progressBar: ProgressBar)

/** The logo and the button that let the user report the ad. */
class ReportAdConfiguration(logo: ImageView, reportButton: Button)

class SkippableBannerAdConfiguration(
    val banner: BannerConfiguration,
    countdown: CountdownConfiguration,
    report: ReportAdConfiguration,
    val skipButton: TextView,
    settingsButton: Button,
    infoButton: Button
)

/** The game moment an ad is played at, with optional extra data. */
class Moment(id: String, data: String?)
