/*
 * Runs the Ignite SDK lifecycle for the host activity and answers Flutter calls about auto-update.
 * onCreate initializes the SDK, reports the auto-update setting to GameBridge and then connects.
 * onStart and onStop register and unregister a broadcast receiver for app-update job events, and
 * onDestroy disconnects. The receiver, the context wrapper and the connection listener are lazily
 * created static singletons. As a result, connect and disconnect hand the SDK the same listener
 * object, and register and unregister use the same receiver on the same context. Every SDK and
 * receiver call is inside a try, so failures are logged rather than thrown.
 */
package app.facebook;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.digitalturbine.ignite.cl.aidl.IIgniteService;
import com.digitalturbine.ignite.cl.aidl.IgniteServiceSdk;

import in.mellavo.common.PSDTAutoUpdateReceiver;

import io.flutter.plugin.common.MethodCall;

import app.admon.GameBridge;

public class IgniteWrapper
{
    /**
     * Set only by a successful init in onCreate. Connect and disconnect do nothing while it is
     * null.
     */
    public static IIgniteService igniteService;
    public static PSDTAutoUpdateReceiver autoUpdateReceiver;
    /**
     * Built once from the first caller's application context. Later calls with any other context
     * reuse it, so unregistration always targets the context that registration used.
     */
    public static ContextWrapper contextWrapper;
    public static IgniteConnectionListener connectionCallback;

    public static void connectToIgnite()
    {
        try
        {
            // Without a service handle there is nothing to connect to. The call is skipped rather
            // than left to throw.
            if (igniteService != null)
            {
                IgniteConnectionListener ic = getPSDtIgniteConnectionCallbackObj();
                igniteService.connect(ic);
            }
        }
        catch (Exception e)
        {
            ExceptionLogger.logException(e);
        }
    }

    public static void disconnectToIgnite()
    {
        try
        {
            if (igniteService != null)
            {
                igniteService.disconnect(getPSDtIgniteConnectionCallbackObj());
            }
        }
        catch (Exception e)
        {
            ExceptionLogger.logException(e);
        }
    }

    /**
     * Lazy singleton. The ctx argument is ignored after the first call.
     */
    public static ContextWrapper getContextWrapperObj(Context ctx)
    {
        if(contextWrapper == null)
        {
            contextWrapper = new ContextWrapper(ctx.getApplicationContext());
        }
        return contextWrapper;
    }

    public static boolean getIsDTAutoUpdateEnabled()
    {
        boolean isDTAutoUpgradeEnabled;
        try
        {
            // Boolean.TRUE.equals treats a null answer from the SDK as false, so the analytics
            // event below reports "false" in that case too.
            isDTAutoUpgradeEnabled = Boolean.TRUE.equals(IgniteServiceSdk.INSTANCE.getIsAutoUpdateEnabled());
            // Each call that reaches this line sends one counter event with the status as the text
            // "true" or "false", whatever the result.
            Analytics.trackCounterNative("ignite_auto_update",
                    "",
                    "",
                    "permission_status",
                    isDTAutoUpgradeEnabled+"",
                    "",
                    "",
                    "", "");
            if(isDTAutoUpgradeEnabled)
            {
                Log.d("solitaireassociation","Ignite getIsDTAutoUpdateEnabled true");
                return true;
            }
        }
        catch (Exception e)
        {
            ExceptionLogger.logException(e);
            // An exception falls through to the final return, so a failed query reads as disabled.
            Log.d("solitaireassociation","Ignite error while getting auto update status:"+e);
        }

        Log.d("solitaireassociation","Ignite getIsDTAutoUpdateEnabled false");
        return false;
    }

    public static PSDTAutoUpdateReceiver getPSDTAutoUpdateReceiverObj()
    {
        if(autoUpdateReceiver == null)
        {
            autoUpdateReceiver = new PSDTAutoUpdateReceiver();
        }
        return autoUpdateReceiver;
    }

    public static IgniteConnectionListener getPSDtIgniteConnectionCallbackObj()
    {
        if(connectionCallback == null)
        {
            connectionCallback = new IgniteConnectionListener();
        }
        return connectionCallback;
    }

    /**
     * Dispatches on the "a" argument and returns the boolean result as the string "true" or
     * "false". Any other action falls through to null.
     */
    public static String handleDartCall(MethodCall call)
    {
        String action = call.<String>argument("a");
        Log.d("solitaireassociation", "flutter handle Dart Call PSDTIgniteWrapper - action:"+action);
        switch (action)
        {
            case "setIsDTAutoUpdateEnabled":
                // The flag arrives as a string. setIsDTAutoUpdateEnabled treats only the exact
                // text "true" as enable.
                String shouldEnableDTAutoUpdate = call.argument("shouldEnableDTAutoUpdate");
                boolean isSetTrue;
                isSetTrue = setIsDTAutoUpdateEnabled(shouldEnableDTAutoUpdate);
                return "" + isSetTrue;
            case "getIsDTAutoUpdateEnabled":
                boolean isEnabled = getIsDTAutoUpdateEnabled();
                return "" + isEnabled;
            default:
                break;
        }
        return null;
    }

    public static void onCreate(Context ctx)
    {
        try
        {
            // The service handle is assigned only if init returns. If init throws, the field keeps
            // its earlier value.
            igniteService =
                    IgniteServiceSdk.INSTANCE.init(ctx, "IGNITE_APP_ID", true);
            Log.d("solitaireassociation","Ignite sdk init done");
            // Runs after init so the status query goes to an initialized SDK. If init throws, this
            // GameBridge callback is skipped.
            GameBridge.callbackOnIgniteSDKInitComplete(getIsDTAutoUpdateEnabled());
        }
        catch (Exception e)
        {
            ExceptionLogger.logException(e);
        }
        // Outside the try, so a connection attempt is made even when init failed. It only acts if
        // igniteService is already set.
        connectToIgnite();
    }

    public static void onStart(Context ctx)
    {
        registerUpdateJobListener(ctx);
    }

    public static void onStop(Context ctx)
    {
        unregisterUpdateJobListener(ctx);
    }

    public static void onDestroy()
    {
        disconnectToIgnite();
    }

    public static void registerUpdateJobListener(Context ctx)
    {
        try
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.digitalturbine.ignite.ACTION_APP_UPDATE_JOB_SCHEDULED");
            intentFilter.addAction("com.digitalturbine.ignite.ACTION_APP_UPDATE_JOB_CANCELLED");
            intentFilter.addAction("com.digitalturbine.ignite.ACTION_APP_UPDATE_SUCCESS");
            intentFilter.addAction("com.digitalturbine.ignite.ACTION_APP_UPDATE_FAILED");
            // Apps targeting Android 14 (API 34) must pass an export flag when registering a
            // context receiver for non-system broadcasts. RECEIVER_EXPORTED lets broadcasts from
            // other apps reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                getContextWrapperObj(ctx).registerReceiver(getPSDTAutoUpdateReceiverObj(), intentFilter
                        , Context.RECEIVER_EXPORTED);
            }
            else {
                getContextWrapperObj(ctx).registerReceiver(getPSDTAutoUpdateReceiverObj(), intentFilter);
            }
        }
        catch (Exception e)
        {
            ExceptionLogger.logException(e);
        }
    }

    public static void unregisterUpdateJobListener(Context ctx)
    {
        try
        {
            // Uses the same cached wrapper and receiver as registration. Android throws
            // IllegalArgumentException for a receiver that is not registered, and that exception
            // is caught and logged here.
            getContextWrapperObj(ctx).unregisterReceiver(getPSDTAutoUpdateReceiverObj());
        }
        catch (Exception e)
        {
            ExceptionLogger.logException(e);
        }
    }

    public static boolean setIsDTAutoUpdateEnabled(String enable)
    {
        try
        {
            // enable.equals("true") is case-sensitive, so "True" disables. A null enable throws
            // inside the try, and the method then returns false.
            IgniteServiceSdk.INSTANCE.setAutoUpdateEnabled(enable.equals("true"),
                    true,
                    "",
                    new Bundle());
            Analytics.trackCounterNative("ignite_auto_update",
                    "",
                    "",
                    "ignite_auto_update_enabled",
                    enable+"",
                    "",
                    "",
                    "", "");
            // true means only that the SDK and analytics calls did not throw. It does not confirm
            // that the setting changed.
            return true;
        }
        catch (Exception e)
        {
            ExceptionLogger.logException(e);
            return false;
        }
    }
}
