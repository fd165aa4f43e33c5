package tc;

import in.mellavo.common.R;

/** The custom notification layouts under the short names NotifViewBuilder uses. */
public final class LayoutRes {
    /** The big (expanded) view. */
    public static final int a = R.layout.notif_big;
    /** The small view. */
    public static final int b = R.layout.notif_small;
    /** The small view from Android 12 on. */
    public static final int c = R.layout.notif_small_s;

    private LayoutRes() {
    }
}
