package tc;

import in.mellavo.common.R;

/** The app's image resources under the short names GameBridge and NotifViewBuilder use. */
public final class ImageRes {
    /** A custom notification's call-to-action image. */
    public static final int a = R.drawable.notif_cta;
    /** A notification's large icon. */
    public static final int b = R.drawable.notif_large_icon;

    private ImageRes() {
    }
}
