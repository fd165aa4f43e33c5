package tc;

import in.mellavo.common.R;

/** The app's colours under the short names GameBridge uses. */
public final class ColorRes {
    /** Behind the MAX banner. */
    public static final int a = R.color.banner_background;

    private ColorRes() {
    }
}
