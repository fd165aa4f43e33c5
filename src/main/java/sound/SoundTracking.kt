package sound

import app.admon2.ActivityHolder
import android.content.Context
import android.media.AudioManager
import `in`.mellavo.admon.util.tracking.TrackingManager

/**
 * Sound tracking: reports the device's media volume and ringer mode at start and around ads
 * (e.g. sendTracking("audio", "start") when an audio ad starts), so ad results can be read against
 * whether the user could hear them.
 */
class SoundTracking {
    private var initialized = false

    fun initialize() {
        initialized = true
        sendTracking("session", "start")
    }

    fun sendTracking(adType: String, event: String) {
        if (!initialized) return
        val activity = ActivityHolder.instance.activity ?: return
        val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        val volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val ringerMode = when (audioManager.ringerMode) {
            AudioManager.RINGER_MODE_SILENT -> "silent"
            AudioManager.RINGER_MODE_VIBRATE -> "vibrate"
            else -> "normal"
        }
        TrackingManager.instance.track(
            "ad_tracking_max", "sound", adType, event, "$volume@$maxVolume", ringerMode, ""
        )
    }
}
