package app.admon2;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.util.Locale;
import java.util.TimeZone;

import ad.util.Logger2;

/**
 * What the SDK asks of the platform it runs on: the clock, the local time offset, the app's build
 * number, number formatting and which platform this is.
 */
public class UtilPlatform {

    /** The local time zone's offset from UTC now, in milliseconds. */
    public long getLocalTimeOffset() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis());
    }

    /** The app's version code, or 0 before an activity is known. */
    public int getBuildNumber() {
        Activity activity = ActivityHolder.Companion.getInstance().getActivity();
        if (activity == null) return 0;
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return (int) info.getLongVersionCode();
            }
            return info.versionCode;
        } catch (Exception e) {
            Logger2.INSTANCE.e("Util:", "UtilPlatform: could not read the build number", e);
            return 0;
        }
    }

    /** Formats like String.format with a fixed locale, so "%.6f" always uses a decimal point. */
    public String formatStringDouble(double value, String format) {
        return String.format(Locale.US, format, value);
    }

    public boolean isIOS() {
        return false;
    }

    public boolean isAndroid() {
        return true;
    }

    public long getTimestampNativeMs() {
        return System.currentTimeMillis();
    }
}
