package res;

import in.mellavo.common.R;

/** The app's drawables under their own names, as AlarmReceiver uses them. */
public final class DrawableRes {
    /** The card picture a local notification's small icon is made of. */
    public static final int outer2 = R.drawable.outer2;

    private DrawableRes() {
    }
}
