/*
 * Reads the Play install referrer once per install and turns it into attribution counters.
 * startConnection skips the work when the "install_referrer" flag in "prefs_misc" is set;
 * otherwise it binds the referrer client. On success, onInstallReferrerSetupFinished reads the
 * details and passes them to handleReferrer. handleReferrer parses the UTM parameters, reports the
 * install at once and schedules two timers. One runs a referral check after 10 or 30 seconds when
 * utm_term is "ref"; the other sends the counter batch after 30 seconds and finally sets the flag.
 * appContext and session are static, so the timer threads share them with the caller.
 */
package app.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import app.admon.NativeGameConfig;

public class InstallReferrerHandler implements InstallReferrerStateListener {
    /**
     * Created in startConnection and read by the setup callback, so the callback needs
     * startConnection to have run on this object.
     */
    public InstallReferrerClient referrerClient;

    public static Context appContext;
    /**
     * Refreshed by the delayed tracking task and read by the referral timer. It stays null until
     * handleReferrer runs.
     */
    public static NativeGameConfig session;

    public void startConnection(Context context) {

        appContext = context;

        SharedPreferences settings;
        settings = appContext.getSharedPreferences("prefs_misc", Context.MODE_PRIVATE);
        // The flag is set only at the end of the delayed tracking task, so a launch that stops
        // earlier fetches the referrer again next time.
        boolean status = settings.getBoolean("install_referrer", false);

        if(status){
            Log.d("solitaireassociation", "install referrer data: details already fetched");
            return;
        }

        try {
            referrerClient = InstallReferrerClient.newBuilder(context).build();
            // This call is asynchronous, and the outcome arrives in onInstallReferrerSetupFinished
            // on this listener. Builder or binding failures are only logged.
            referrerClient.startConnection(this);
        } catch (RuntimeException runtimeException) {
            Analytics2.logException(runtimeException);
        }
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        switch (responseCode) {
            case InstallReferrerResponse.OK:
                try {
                    Log.v("solitaireassociation", "InstallReferrer connected");
                    ReferrerDetails response = null;
                    // A RemoteException here skips both handleReferrer and endConnection, and
                    // nothing is logged.
                    response = referrerClient.getInstallReferrer();
                    handleReferrer(response);
                    referrerClient.endConnection();
                } catch (RemoteException e) {

                }
                break;
            // The non-OK codes only log and leave the flag unset, so a later startConnection
            // retries.
            case InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                Log.w("solitaireassociation", "InstallReferrer not supported");
                break;
            case InstallReferrerResponse.SERVICE_UNAVAILABLE:
                Log.w("solitaireassociation", "Unable to connect to the service");
                break;
            default:
                Log.w("solitaireassociation", "responseCode not found.");
        }
    }
    /**
     * Only records a counter. An empty sync id is reported as a missing code, and anything else as
     * a code being validated for refid.
     */
    public final void validateRefCode(String sync, String refid) {
        if (sync.equals("")){
            Analytics.trackCounter("install", "code", "missing",
                    "refid", refid, "", "", "0", "");
        }else{
            Analytics.trackCounter("install", "code", "validating",
                    "server", refid, "auto", "", "0", "");
            Log.i("solitaireassociation", "Trying refcode:" + refid);
        }
    }

    public void handleReferrer(ReferrerDetails response) {
        // Referrer data
        final String rawReferrer = response.getInstallReferrer();
        // Click and install-begin times in seconds, joined by an underscore; for example, 120 and
        // 150 give "120_150".
        final String referrer_data = response.getReferrerClickTimestampSeconds() + "_" + response.getInstallBeginTimestampSeconds();

        String install = "install";
        try {
            ServerRequest.setContext(appContext);
            NativeGameConfig.setContext(appContext);
            Analytics.setContext(appContext);
            session = NativeGameConfig.get();
            Analytics.get();

            // A non-empty sync id marks the run as "react" instead of "install". Setup errors are
            // only printed and leave the value as "install".
            if(!session.getSyncId().equals("")){
                install = "react";
            }

        }catch (Exception e){
            e.printStackTrace();
        }
        try {
            String referrer = rawReferrer;
            String utm_src = "unknown";
            String utm_medium = "";
            String utm_campaign = "";
            String utm_term = "";
            String utm_content = "";

            if(referrer != null){
                try {
                    // A malformed escape raises IllegalArgumentException, which is logged, and
                    // parsing continues on the raw string.
                    referrer = URLDecoder.decode(referrer, "UTF-8");
                } catch (IllegalArgumentException e) {
                    Analytics2.logException(e);
                }
                Log.d("solitaireassociation", "install referrer data: referrer decoded: " + referrer);

                String[] referrer_data_params = referrer.split("&");
                HashMap<String,String> map = new HashMap<>();

                for(int i=0; i< referrer_data_params.length; i++ ){
                    // A parameter without "=" makes token[1] throw and is skipped. With several
                    // "=", only the text between the first two is kept, so "a=b=c" stores a as b.
                    // A repeated key keeps its last value.
                    String[] token = referrer_data_params[i].split("=");
                    try {
                        map.put(token[0], token[1]);
                    } catch(Exception e){
                        e.printStackTrace();
                    }
                }
                // A missing utm_source becomes "unknown"; the other missing fields become empty
                // strings.
                utm_src = map.containsKey("utm_source")? (String) (map.get("utm_source")) : "unknown" ;

                utm_medium = map.containsKey("utm_medium")? (String)map.get("utm_medium") : "" ;

                utm_term = map.containsKey("utm_term")? (String)map.get("utm_term") : "" ;

                utm_content = map.containsKey("utm_content")? (String)map.get("utm_content") : "" ;

                utm_campaign = map.containsKey("utm_campaign")? (String)map.get("utm_campaign") : "" ;

                // A referral code is checked only when utm_term is exactly "ref" and utm_content,
                // which holds the code, is non-empty.
                if(utm_term !=null && utm_term.equals("ref")&&utm_content != null && !utm_content.equals("")) {
                    int firstvalidationdelay = 10000;
                    // If sync id is not already present, validate after a longer delay
                    if(session == null || session.getSyncId().equals("")){
                        firstvalidationdelay = 30000;
                    }

                    final String reqd_refId = utm_content;
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // The sync id is read when the timer fires, not when it is scheduled,
                            // so it reflects a session already set by then.
                            InstallReferrerHandler.runRefValidation(InstallReferrerHandler.this, getSession() != null ? getSession().getSyncId() : "", reqd_refId);
                        }
                    }, firstvalidationdelay);
                }

            }

            String nsRefStr = utm_content;
            String subIdStamp = "";
            String subIdUrl = "";
            String subIdCampaign = "";
            String subIdNonce = "";

            try{
                // utm_content is also tried as JSON, such as {"app":..,"t":..,"source":..}. Plain
                // text, or the empty string when there was no referrer, throws and leaves all four
                // fields empty.
                JSONObject dataObj = new JSONObject(nsRefStr);
                if(dataObj.has("app")){
                    subIdCampaign = dataObj.optString("app");
                }
                if(dataObj.has("t")){
                    subIdStamp = dataObj.optString("t");
                }
                if(dataObj.has("source")){
                    try{
                        // source may be an object or a JSON string, since optString yields the
                        // text form either way. data and nonce are then read from it.
                        JSONObject source = new JSONObject(dataObj.optString("source"));
                        if(source.has("data")){
                            subIdUrl = source.optString("data");
                        }
                        if(source.has("nonce")){
                            subIdNonce = source.optString("nonce");
                        }

                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }
            }catch (JSONException e){
                e.printStackTrace();
            }

            // Reported right away, before either timer runs.
            Analytics2.install(install, utm_src, utm_medium, utm_term, utm_content, utm_campaign);
            Log.i("solitaireassociation", "Install info:" + install + ";" + utm_src + ";" + utm_medium + ";" + utm_term + ";" + utm_content + ";" + utm_campaign);

            final String source = utm_src;
            final String medium = utm_medium;
            final String campaign = utm_campaign;


            // Copies for the anonymous TimerTask, which can only capture effectively final locals.
            final String installp = install;
            final String utm_srcp = utm_src;
            final String utm_mediump = utm_medium;
            final String utm_contentp = utm_content;
            final String utm_campaignp = utm_campaign;
            final String referrer_datap = referrer_data;
            final String mrcs = subIdCampaign;
            final String mrpl = subIdUrl;
            final String remt = subIdStamp;
            final String nonce = subIdNonce;

            // Track install details after a delay
            Timer timer2 = new Timer();
            // Runs 30 seconds later on the timer's thread. It reloads the session so the counters
            // see a sync id obtained in the meantime.
            timer2.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        setSession(NativeGameConfig.get());
                        Analytics.setContext(appContext);
                        Analytics.get();

                        String download = "unknown_dl";
                        // Labelled "playstore_dl" only when verifyInstallerId accepts the
                        // installer package.
                        if (verifyInstallerId(getAppContext())){
                            download = "playstore_dl";
                        }

                        // Without a sync id the counters are tracked normally, otherwise immediately
                        if (getSession().getSyncId().equals("")){
                            Analytics.trackCounter(installp, utm_srcp, utm_mediump, ""+download, utm_contentp, utm_campaignp, referrer_datap, "0", "");
                            {
                                Analytics.trackCounter("fb_amm", source, campaign, mrpl, nonce, remt, mrcs, "0", "");
                            }
                            Analytics.trackCounter("runtime", source, medium, download + "", getInstallerPackageName(), "", referrer_data, "0", "");
                        }else{
                            Analytics.trackCounterImmediate(installp, utm_srcp, utm_mediump,""+download, utm_contentp, utm_campaignp, referrer_datap, "0", "");
                            {
                                Analytics.trackCounterImmediate("fb_amm", source, campaign, mrpl, nonce, remt, mrcs, "0", "");
                            }
                            Analytics.trackCounterImmediate("runtime", source, medium, download + "", getInstallerPackageName(), "", referrer_data, "0", "");
                        }
                        Log.i("solitaireassociation", "Install - Attempting pending tracking sync:" + getSession().getSyncId());

                        SharedPreferences settings;
                        settings = getAppContext().getSharedPreferences("prefs_misc", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        // Reached only if every call above succeeded. Any exception is logged and
                        // leaves the flag false.
                        editor.putBoolean("install_referrer", true);
                        editor.apply();

                    }catch (Exception e){
                        Analytics2.logException(e);
                    }
                }
            }, 30000);

        }catch (UnsupportedEncodingException e){
            Analytics2.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Static wrapper that the timer task uses to call validateRefCode on the captured handler.
     */
    public static void runRefValidation(InstallReferrerHandler irh, String sync, String refId){
        irh.validateRefCode(sync, refId);
    }

    public static Context getAppContext(){
        return appContext;
    }

    public static NativeGameConfig getSession() {
        return session;
    }

    public static void setSession(NativeGameConfig session) {
        InstallReferrerHandler.session = session;
    }

    /**
     * Returns the installing package name, or an empty string when the system reports none or the
     * lookup fails.
     */
    public static String getInstallerPackageName(){
        String installer = "";

        try{
            installer = appContext.getPackageManager().getInstallerPackageName(appContext.getPackageName());
            if(installer != null){
                return installer;
            }
        }catch (Exception e){
            Analytics2.logException(e);
        }
        return "";
    }

    /**
     * True only when the installer is one of the two listed package names. A null installer or any
     * exception gives false.
     */
    public static boolean verifyInstallerId(Context context) {
        try {
            // A list with valid installers package name
            List<String> validInstallers = new ArrayList<>(Arrays.asList("com.android.vending", "com.google.android.feedback"));

            // The package name of the app that has installed your app
            final String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());


            // true if your app has been downloaded from Play Store
            return installer != null && validInstallers.contains(installer);
        }catch (Exception e){
            Analytics2.logException(e);
            return false;
        }
    }

    /**
     * Nothing reconnects here. If the service drops before setup finishes, the flag stays unset
     * and the next startConnection tries again.
     */
    @Override
    public void onInstallReferrerServiceDisconnected() {

    }
}
