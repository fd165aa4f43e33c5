package tc;

import in.mellavo.common.R;

/** The app's drawable resources under the short names GameBridge and NotifViewBuilder use. */
public final class DrawableRes {
    /** A notification's small icon. */
    public static final int a = R.drawable.ic_notification;

    private DrawableRes() {
    }
}
