package tech.jalvalor.cracklertbsdk.format

import androidx.annotation.Keep

/** The banner sizes an RTB banner may be bid for, in dp. */
@Keep
sealed class AdSize(val width: Int, val height: Int) {
    @Keep object BANNER : AdSize(320, 50)
    @Keep object LARGE_BANNER : AdSize(320, 100)
    @Keep object RECTANGLE_BANNER : AdSize(300, 250)
    @Keep object LEADERBOARD_BANNER : AdSize(728, 90)
    @Keep class CUSTOM_BANNER(width: Int, height: Int) : AdSize(width, height)
}
