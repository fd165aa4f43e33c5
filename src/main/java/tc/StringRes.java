package tc;

import in.mellavo.common.R;

/** The app's string resources under the short names GameBridge and NotifViewBuilder use. */
public final class StringRes {
    /** The notification channel's name. */
    public static final int a = R.string.channel_name;
    /** The update notification's message. */
    public static final int x = R.string.update_notif_msg;
    /** A notification's default title: the game's name. */
    public static final int z = R.string.app_name;

    private StringRes() {
    }
}
