package tc;

import in.mellavo.common.R;

/** The views of the custom notification layouts under the short names NotifViewBuilder uses. */
public final class IdRes {
    /** Big view: background, call to action, icon, text image. */
    public static final int a = R.id.notif_big_background;
    public static final int b = R.id.notif_big_cta;
    public static final int c = R.id.notif_big_icon;
    public static final int d = R.id.notif_big_text_image;
    /** Small view: background, call to action, icon, text image. */
    public static final int e = R.id.notif_small_background;
    public static final int f = R.id.notif_small_cta;
    public static final int g = R.id.notif_small_icon;
    public static final int h = R.id.notif_small_text_image;

    private IdRes() {
    }
}
