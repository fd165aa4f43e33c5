/*
 * Collects the parts of a custom notification and turns them into RemoteViews. The constructor
 * fills defaults from the resource tables: title, large icon, small icon, CTA icon and both
 * layouts. Callers override fields through the setters and then call generateBigView or
 * generateSmallView, which read the fields at the moment they are called, so the setters must come
 * first.
 */
package app.admon;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.widget.RemoteViews;

import tc.DrawableRes;
import tc.IdRes;
import tc.ImageRes;
import tc.LayoutRes;
import tc.StringRes;

public class NotifViewBuilder {
    public Resources resources;
    public Context context;
    public Bitmap largeIcon;
    public String title;
    public String notifTrackingName;

    /**
     * Image resource ids with no default: they stay 0 until set, so set them before generating a
     * view.
     */
    public int background;
    public int iconResource;
    public int largeTextImage;
    public int smallTextImage;
    public int ctaIcon;
    public int smallIconResource;

    public int notifType;
    public int bigViewResource;
    public int smallViewResource;

    /**
     * Null until setMessage is called; only getMessage returns it, and neither view uses it.
     */
    public String message;

    /**
     * title comes from StringRes.z; message, notifTrackingName and notifType are left unset.
     */
    public NotifViewBuilder(Context context) {
        this.context = context;
        resources = context.getResources();

        title = context.getResources().getString(StringRes.z);

        largeIcon = BitmapFactory.decodeResource(resources, ImageRes.b);
        smallIconResource = DrawableRes.a;

        ctaIcon = ImageRes.a;

        bigViewResource = LayoutRes.a;
        smallViewResource = LayoutRes.b;

        // small view uses a different layout from Android 12 (S) on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            smallViewResource = LayoutRes.c;
        }
    }

    /**
     * Fills four image views of the big layout with the current fields, using largeTextImage for
     * the text image.
     */
    public RemoteViews generateBigView() {
        RemoteViews bigNotificationView = new RemoteViews(context.getPackageName(), bigViewResource);

        bigNotificationView.setImageViewResource(IdRes.a, background);
        bigNotificationView.setImageViewResource(IdRes.c, iconResource);
        bigNotificationView.setImageViewResource(IdRes.d, largeTextImage);
        bigNotificationView.setImageViewResource(IdRes.b, ctaIcon);

        return bigNotificationView;
    }

    /**
     * Like the big view, but with the small layout, its own view ids and smallTextImage for the
     * text image.
     */
    public RemoteViews generateSmallView() {
        RemoteViews notificationView = new RemoteViews(context.getPackageName(), smallViewResource);

        notificationView.setImageViewResource(IdRes.e, background);
        notificationView.setImageViewResource(IdRes.g, iconResource);
        notificationView.setImageViewResource(IdRes.h, smallTextImage);
        notificationView.setImageViewResource(IdRes.f, ctaIcon);

        return notificationView;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setNotifTrackingName(String notifTrackingName) {
        this.notifTrackingName = notifTrackingName;
    }

    public void setNotifType(int notifType) {
        this.notifType = notifType;
    }

    public void setSmallTextImage(int smallTextImage) {
        this.smallTextImage = smallTextImage;
    }

    public void setLargeTextImage(int largeTextImage) {
        this.largeTextImage = largeTextImage;
    }

    public void setIconResource(int iconResource) {
        this.iconResource = iconResource;
    }

    public void setBackground(int background) {
        this.background = background;
    }

    public void setCTAIcon(int ctaIcon) {
        this.ctaIcon = ctaIcon;
    }

    public void setSmallIconResource(int smallIconResource) {
        this.smallIconResource = smallIconResource;
    }

    public void setBigViewResource(int layoutResourceId) {
        this.bigViewResource = layoutResourceId;
    }

    public void setSmallViewResource(int layoutResourceId) {
        this.smallViewResource = layoutResourceId;
    }

    /**
     * Decodes the image at once with the constructor's resources and replaces any earlier bitmap.
     */
    public void setLargeIcon(int imageResourceId) {
        this.largeIcon = BitmapFactory.decodeResource(resources, imageResourceId);
    }

    public void setLargeIcon(Bitmap largeIcon) {
        this.largeIcon = largeIcon;
    }

    public int getSmallIconResource() {
        return smallIconResource;
    }

    public String getNotifTrackingName() {
        return notifTrackingName;
    }

    public int getNotifType() {
        return notifType;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public Bitmap getLargeIcon() {
        return largeIcon;
    }
}
