/*
 * Connects a Dart caller to the Facebook Android SDK. handleDartCall maps action strings to static
 * methods for login, logout, token refresh, Graph API requests, sharing, game requests and
 * app-event logging. Results come back asynchronously: SDK callbacks registered in initFbSDK and
 * the Graph callback in onApi build JSON objects tagged with a "type" and pass them to
 * sendCallback, which adds a route and hands the string to GameBridge.sendCallBack. setActivity
 * must run before get(), which lazily creates the single instance whose constructor initializes
 * the SDK and one shared CallbackManager. Login takes two stages: the LoginManager success stores
 * the LoginResult, then a "/me" request with apiId 8 produces the final login callback.
 */
package app.facebook;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import app.admon.GameBridge;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareMediaContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;

import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most state is static, so every caller shares one activity, one CallbackManager and one instance,
 * which holds the dialogs and the login manager.
 */
public class FacebookBridge {

    /**
     * Used for SDK initialization, dialog construction, login and event logging; while it is null,
     * get() refuses to create the instance.
     */
    public static Activity currentActivity;
    public ShareDialog shareDialog;
    public GameRequestDialog gameRequestDialog;
    public LoginManager loginManager;
    /**
     * Replaced on each initFbSDK call. The SDK delivers game request, share and login results to
     * the callbacks registered below only through this manager, which getCallbackManager exposes.
     */
    public static CallbackManager callbackManager;
    /**
     * Created once by get(); the login, logout, share and request methods call get() when it is
     * still null.
     */
    public static FacebookBridge instance;
    /**
     * Written on login success and read only by sendLoginCallBack with SUCCESS status, after the
     * user information request has completed.
     */
    public static LoginResult loginResult;

    /**
     * Numeric codes written into the "success" field of app request and link share callbacks: 0
     * success, 1 cancel, 2 error. Login callbacks use 0 and -1 instead.
     */
    public enum LoginStatus {
        SUCCESS(0), CANCEL(1), ERROR(2);
        public int value;
        LoginStatus(int value) {
            this.value = value;
        }
        /**
         * Builds a fresh array on every call, in declaration order.
         */
        public static LoginStatus[] getAllValues(){
            return new LoginStatus[]{ SUCCESS, CANCEL, ERROR };
        }
        public int getValue(){
            return this.value;
        }
    }

    // call this static function b4 calling FacebookBridge.get()
    public static void setActivity(Activity ac){
        FacebookBridge.currentActivity = ac;
    }
    public static Activity getActivity(){
        return currentActivity;
    }

    /**
     * Builds the "login" payload. It reports success only when the status is SUCCESS and a
     * LoginResult was stored; otherwise only type and success -1 are sent. A JSONException is
     * logged and the partly filled object is still sent.
     */
    public static void sendLoginCallBack(final FacebookBridge.LoginStatus status, final JSONObject data) {
        JSONObject result = new JSONObject();
        try {
            result.put("type", "login");
            ErrorLogger.sendReport("FBLogin Call back" + status);
            if (status != LoginStatus.SUCCESS || loginResult == null) {
                result.put("success", -1);
            }
            else {
                result.put("success", 0);
                result.put("accessToken", loginResult.getAccessToken().getToken());
                Set<String> grantedPermissions = loginResult.getRecentlyGrantedPermissions();
                String p = "";
                // Joins the recently granted permissions with commas and trims the trailing one,
                // e.g. {email, public_profile} gives "email,public_profile,", which becomes
                // "email,public_profile". The order follows the set's iteration order.
                for (String item : grantedPermissions) p += item + ",";
                result.put("permissions", p.length() > 0 ? p.substring(0, p.length() - 1) : p);
                // Copies only these five profile fields when present. Keys that onApi added to the
                // Graph response, such as type and apiId, are not forwarded.
                if (data != null) {
                    if (data.has("id")) {
                        result.put("id", data.get("id"));
                    }
                    if (data.has("name")) {
                        result.put("name", data.get("name"));
                    }
                    if (data.has("gender")) {
                        result.put("gender", data.get("gender"));
                    }
                    if (data.has("email")) {
                        result.put("email", data.get("email"));
                    }
                    if (data.has("token_for_business")) {
                        result.put("token_for_business", data.get("token_for_business"));
                    }
                }
            }
        }
        catch (JSONException e){
            ErrorLogger.logException(e);
        }
        result.toString();
        sendCallback(result);
    }

    /**
     * Adds "route":"facebook" to the caller's own object before serializing it. Any exception from
     * that put is swallowed, so the callback is always attempted.
     */
    public static void sendCallback (final JSONObject data) {

        try {
            data.put("route", "facebook");
        }
        catch (Exception e){

        }
        GameBridge.sendCallBack("fbWrapperObj.jsbCallBack", data.toString());
    }

    public static void setLoginResult(LoginResult result){
        loginResult = result;
    }

    public static CallbackManager getCallbackManager(){
        return callbackManager;
    }

    public GameRequestDialog getGrd(){
        return gameRequestDialog;
    }

    /**
     * Returns null until setActivity has been called. Callers that assign this result to instance
     * then dereference it, so the activity must be set first.
     */
    public static FacebookBridge get(){
        if (currentActivity == null){
            Log.e("solitaireassociation", "Please set activity b4 init");
            return null;
        }
        if (instance == null) {
            instance = new FacebookBridge();
        }
        return instance;
    }

    /**
     * Each new instance reinitializes the SDK and replaces the static CallbackManager; get()
     * ensures this normally happens once.
     */
    public FacebookBridge(){
        initFbSDK();
    }

    /**
     * Should be called internally by getter.
     */
    public void initFbSDK(){
        try {
            Log.i("solitaireassociation", "Setting activity in FB sdk:" + currentActivity);
            setActivity(currentActivity);
            FacebookSdk.sdkInitialize(currentActivity);
            callbackManager = CallbackManager.Factory.create();
            gameRequestDialog = new GameRequestDialog(currentActivity);

            // Handles game request dialog results and reports them as "appRequest" callbacks.
            gameRequestDialog.registerCallback(callbackManager, new FacebookCallback() {
                @Override
                public void onSuccess(Object o) {
                    GameRequestDialog.Result result = (GameRequestDialog.Result) o;
                    JSONObject resp = new JSONObject();
                    String requestId = result.getRequestId();
                    // A result without a request id sends no callback at all.
                    if (requestId == null) {
                        return;
                    }
                    Log.i("solitaireassociation/GRD", ""+result.getRequestRecipients());
                    Log.i("solitaireassociation/GRD", requestId);
                    try {
                        resp.put("type", "appRequest");
                        resp.put("request", requestId);
                        resp.put("success", FacebookBridge.LoginStatus.SUCCESS.getValue());
                        List<String> items = result.getRequestRecipients();
                        String is = "";
                        // Recipient ids are joined with commas, e.g. ["12","34"] gives "12,34,"
                        // with l = 6; the trailing comma is cut for "to". The value passed to
                        // ErrorLogger.invite is this string length, not the recipient count.
                        for (String item : items) is += item + ",";
                        int l = is.length();
                        if (l > 0) {
                            resp.put("to", is.substring(0, l - 1));
                            ErrorLogger.invite("request", "any", l);
                        } else {
                            // With no recipients, only a message is shown and no callback reaches
                            // the caller.
                            NativeBridge.showMessage("You have not selected any friends. Please select a friend to continue.");
                            return;
                        }
                    } catch (JSONException e) {
                        ErrorLogger.logException(e);
                    }
                    // Also reached after a JSONException, in which case resp may lack fields.
                    FacebookBridge.sendCallback(resp);
                }

                @Override
                public void onCancel() {
                    Log.e("solitaireassociation", "error cancel");
                    JSONObject resp = new JSONObject();
                    try {
                        resp.put("type", "appRequest");
                        // -2 stands in the request field for both cancel and error, with the
                        // LoginStatus code telling them apart.
                        resp.put("request", -2);
                        resp.put("success", FacebookBridge.LoginStatus.CANCEL.getValue());
                    } catch (JSONException e) {
                        ErrorLogger.logException(e);
                    }
                    FacebookBridge.sendCallback(resp);
                }

                @Override
                public void onError(FacebookException error) {
                    JSONObject resp = new JSONObject();
                    try {
                        resp.put("type", "appRequest");
                        resp.put("request", -2);
                        resp.put("success", FacebookBridge.LoginStatus.ERROR.getValue());
                        resp.put("error", error.getLocalizedMessage());
                    } catch (JSONException e) {
                        ErrorLogger.logException(e);
                    }
                    FacebookBridge.sendCallback(resp);
                }
            });

            shareDialog = new ShareDialog(currentActivity);


            // Handles results of every ShareDialog.show call, including photo and media shares,
            // all reported with type "linkShare".
            shareDialog.registerCallback(callbackManager, new FacebookCallback() {
                @Override
                public void onSuccess(Object o) {
                    Log.d("solitaireassociation/FB", "share link success");
                    Sharer.Result result = (Sharer.Result) o;
                    JSONObject json = new JSONObject();

                    try {
                        json.put("type", "linkShare");
                        json.put("postId", result.getPostId());
                        json.put("success", LoginStatus.SUCCESS.getValue());
                    } catch (Exception e) {
                        ErrorLogger.logException(e);
                    }
                    // The success message is shown before the callback is sent.
                    NativeBridge.showMessage("Post Shared Successfully!");
                    FacebookBridge.sendCallback(json);
                }

                @Override
                public void onCancel() {
                    Log.d("solitaireassociation/FB", "share link cancel");
                    JSONObject json = new JSONObject();
                    try {
                        json.put("type", "linkShare");
                        json.put("success", LoginStatus.CANCEL.getValue());
                    } catch (Exception e){
                        ErrorLogger.logException(e);
                    }
                    FacebookBridge.sendCallback(json);
                }

                @Override
                public void onError(FacebookException error) {
                    Log.d("solitaireassociation/FB", "share link error");
                    JSONObject json = new JSONObject();
                    try {
                        json.put("type", "linkShare");
                        json.put("error", error.getLocalizedMessage());
                        json.put("success", LoginStatus.ERROR.getValue());
                    } catch (Exception e){
                        ErrorLogger.logException(e);
                    }
                    FacebookBridge.sendCallback(json);
                }
            });

            loginManager = LoginManager.getInstance();
            // On success no callback is sent here; it follows from the user information response.
            loginManager.registerCallback(callbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            Log.d("solitaireassociation/FB", "login success");
                            setLoginResult(loginResult); // kept for the login callback sent after the user info request
                            getUserInformation();
                        }

                        @Override
                        public void onCancel() {
                            Log.d("solitaireassociation/FB", "login cancel");
                            // Cancel and error go straight to the caller with success -1 and no
                            // token, leaving any earlier stored LoginResult untouched.
                            sendLoginCallBack(LoginStatus.CANCEL, null);
                        }

                        @Override
                        public void onError(FacebookException exception) {
                            Log.d("solitaireassociation/FB", "login error "+exception.getMessage());
                            sendLoginCallBack(LoginStatus.ERROR, null);
                        }
                    }
            );

        }
        catch (Exception e){
            ErrorLogger.logException(e);
        }
    }

    /**
     * Reports true whenever a current token exists, even an expired one; any exception is logged
     * and yields false.
     */
    public static boolean isFacebookLoggedIn() {
        boolean isLoggedIn = false;
        try {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            isLoggedIn = accessToken != null ;
        }
        catch (Exception e) {
            ErrorLogger.logException(e);
        }
        return isLoggedIn;
    }

    /**
     * Returns "" when no token exists or it has expired. The refresh callbacks only log, so a
     * refreshed token is not returned by this call.
     */
    public static String getAccessToken() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        String tokenString = "";
        if (isFacebookLoggedIn()) {
            if (!token.isExpired()) {
                tokenString = token.getToken();
            }
            else {
                // an expired token only starts a refresh; an empty string is returned
                AccessToken.refreshCurrentAccessTokenAsync(
                        new AccessToken.AccessTokenRefreshCallback() {

                            @Override
                            public void OnTokenRefreshed(AccessToken accessToken) {
                                Log.d("solitaireassociation", "access token refreshed");
                            }

                            @Override
                            public void OnTokenRefreshFailed(FacebookException exception) {
                                Log.d("solitaireassociation", "access token failed to refresh");
                            }
                        });
            }
        }
        Log.d("solitaireassociation/FB", "returning access token");
        return tokenString;
    }

    /**
     * Splits the comma-separated permission string. A plain substring test picks the publish flow,
     * so "email,publish_actions" sends both permissions through logInWithPublishPermissions. The
     * outcome arrives through the LoginManager callback registered in initFbSDK.
     */
    public static void login(String s_perms) {
        Log.d("solitaireassociation/FB", "login attempt");
        if(instance == null) {//HACK: duct code to make sure sdk is initialized
            instance = get();
        }
        ErrorLogger.sendReport("Attempting FB Login");
        String[] perms = s_perms.split(",");
        if (s_perms.contains("publish_actions")) {
            instance.loginManager.logInWithPublishPermissions(currentActivity, Arrays.asList(perms));
        }
        else instance.loginManager.logInWithReadPermissions(currentActivity, Arrays.asList(perms));

    }

    /**
     * Any exception from the SDK logout is printed and logged but not rethrown.
     */
    public static void logout() {
        if(instance == null) {//HACK: duct code to make sure sdk is initialized
            instance = get();
        }
        try {
            instance.loginManager.logOut();
        } catch (Exception e){
            Log.e("solitaireassociation", "Logging out had exception");
            e.printStackTrace();
            ErrorLogger.logException(e);
        }
    }

    /**
     * Sends a "refreshToken" callback. Null permissions give an empty "permissions" string;
     * otherwise the names are comma-joined like the login permissions.
     */
    public static void sendRefreshedAccessToken(final String accessToken, final Set<String> permissions) {
        JSONObject json = new JSONObject();
        String p = "";
        if (permissions != null) {
            for (String item : permissions) p += item + ",";
            p = p.length() > 0 ? p.substring(0, p.length() - 1) : p;
        }
        try {
            json.put("type", "refreshToken");
            json.put("accessToken", accessToken);
            json.put("permissions", p);
        }
        catch (JSONException e) {
            ErrorLogger.logException(e);
        }
        FacebookBridge.sendCallback(json);
    }

    // Sends the current token, refreshing it first when it has expired.
    public static void refreshAccessToken() {
        // When no current token exists, nothing is sent. A failed refresh sends an empty token
        // with empty permissions.
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (isFacebookLoggedIn()) {
            if (!token.isExpired()) {
                sendRefreshedAccessToken(token.getToken(), token.getPermissions());
            }
            else {
                AccessToken.refreshCurrentAccessTokenAsync(
                        new AccessToken.AccessTokenRefreshCallback() {

                            @Override
                            public void OnTokenRefreshed(AccessToken accessToken) {
                                Log.d("solitaireassociation", "access token refreshed");
                                sendRefreshedAccessToken(accessToken.getToken(), accessToken.getPermissions());
                            }

                            @Override
                            public void OnTokenRefreshFailed(FacebookException exception) {
                                Log.d("solitaireassociation", "access token failed to refresh");
                                sendRefreshedAccessToken("", null);
                            }
                        });
            }
        }
    }

    /**
     * Runs a Graph API request. params must be a JSON object whose values are copied as strings
     * into the request Bundle, and apiId chooses how the response is handled. A null token or
     * unparsable params returns without any callback, and for apiId 8 this means no login callback
     * either.
     */
    public static void onApi(final String graph, final String method, final String params, final int apiId) {
        try {
            ErrorLogger.sendReport("Getting FB Request "+graph);
            final AccessToken accessToken = AccessToken.getCurrentAccessToken();
            // Local storage name for the response, e.g. apiId 1 gives "friendsData1.json".
            final String fileName = "friendsData" + apiId + ".json";

            if (accessToken == null) {
                Log.i("solitaireassociation", "DEBUG:: Not making api call as access token is null");
                return;
            }

            HttpMethod httpMethod = HttpMethod.GET;
            if (method != null) {
                // The null check keeps the string switch from throwing; unrecognized or null
                // methods such as "PUT" fall back to GET.
                switch (method) {
                    case "POST":
                        httpMethod = HttpMethod.POST;
                        break;
                    case "GET":
                        httpMethod = HttpMethod.GET;
                        break;
                    case "DELETE":
                        httpMethod = HttpMethod.DELETE;
                        break;
                }
            }

            Bundle bundle = new Bundle();
            JSONObject jsonParams;
            try {
                jsonParams = new JSONObject(params);
            } catch (JSONException e) {
                Log.e("solitaireassociation", "Json exception while parsing in onApi:" + params);
                return;
            }
            Iterator<String> keys = jsonParams.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    // getString converts non-string values to text, so a numeric limit of 200
                    // becomes "200".
                    bundle.putString(key, jsonParams.getString(key));
                } catch (JSONException e) {
                    ErrorLogger.logException(e);
                }
            }

            if (graph.contains("/me")) {
            }

            GraphRequest request = new GraphRequest(
                    accessToken, graph, bundle, httpMethod, new GraphRequest.Callback() {
                public void onCompleted(GraphResponse response) {

                    // Response handling is moved to the UI thread through the static activity,
                    // which must still be set when the response arrives.
                    FacebookBridge.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject json = response.getJSONObject();
                            // A response without a JSON body is reported only for apiId 8, as a
                            // login error; other ids send nothing.
                            if (json == null) {
                                if (apiId == 8) FacebookBridge.sendLoginCallBack(LoginStatus.ERROR, null);
                                return;
                            }

                            try {
                                // type and apiId are written into the response object itself, so
                                // they are also saved to the file.
                                json.put("type", "api");
                                json.put("apiId", apiId);
                                // Ids 1 to 4 and any unlisted id continue on to the file-saving
                                // step; id 8 returns early, so user information is never saved to
                                // a file.
                                switch (apiId) {
                                    case 1: // playing friends
                                        ErrorLogger.sendReport("FB Response - Playing Friends");
                                        Friends.updatePlayingFriends(json);
                                        break;
                                    case 2: // invitable friends
                                        ErrorLogger.sendReport("FB Response - Invitable Friends");
                                        Friends.updateInvitableFriends(json);
                                        break;
                                    case 3: // open requests
                                        ErrorLogger.sendReport("FB Response - Open Requests");
                                        break;
                                    case 4: // delete Requests
                                        ErrorLogger.sendReport("FB Response - Delete Requests");
                                        break;
                                    case 8: // get User Information
                                        if (json.has("error")) {
                                            FacebookBridge.sendLoginCallBack(LoginStatus.ERROR, null);
                                        } else {
                                            FacebookBridge.sendLoginCallBack(LoginStatus.SUCCESS, json);

                                        }
                                        return;
                                }
                            } catch (Exception e) {
                                ErrorLogger.logException(e);
                            }

                            // The response is written to local storage, and the callback carries
                            // only the file name and apiId, not the data. If saving throws, the
                            // exception is logged and res is still sent, possibly without its
                            // fields.
                            JSONObject res = new JSONObject();
                            try {
                                GameBridge.saveToLocalStorage(fileName, json.toString());
                                res.put("type", "api");
                                res.put("data", fileName);
                                res.put("apiId", apiId);
                                res.toString();
                            } catch (Exception e) {
                                ErrorLogger.logException(e);
                            }
                            FacebookBridge.sendCallback(res);

                        }
                    });

                }
            });
            request.executeAsync();
        }
        catch(Exception e){
            ErrorLogger.logException(e);
        }
    }

    /**
     * Requests the profile fields that sendLoginCallBack copies, using apiId 8 so the response
     * completes the login flow.
     */
    public static void getUserInformation() {
        JSONObject params = new JSONObject();
        try {
            params.put("fields", "id,name,email,gender,token_for_business");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        onApi("/me", "GET", params.toString(), 8);
    }

    /**
     * Asks for up to 200 friends with 200x200 pictures. apiId 1 passes the response to
     * Friends.updatePlayingFriends, then saves it as friendsData1.json.
     */
    public static void getPlayingFriends() {
        JSONObject params = new JSONObject();
        try {
            params.put("fields", "name,picture.width(200).height(200)");
            params.put("limit", 200);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        onApi("/me/friends", "GET", params.toString(), 1);
    }

    public static void getInvitableFriends () {
    }

    /**
     * When the dialog cannot show link content, nothing is shown and no callback is sent.
     * Otherwise the share outcome arrives through the shareDialog callback.
     */
    public static void shareLink(String url) {
        if(instance == null) {//HACK: duct code to make sure sdk is initialized
            instance = get();
        }
        boolean canShow = ShareDialog.canShow(ShareLinkContent.class);
        if (canShow) {
            ShareLinkContent shared_link = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(url))
                    .build();
            ErrorLogger.sendReport("FB Share");
            instance.shareDialog.show(shared_link);
        }
    }

    /**
     * Shares a video and a photo read from fixed file names in the app files directory. Exceptions
     * from building or showing the content are logged and a generic message is shown without a
     * callback; outcomes of a shown dialog arrive through the shareDialog callback.
     */
    public static void shareVideo() {
        if(instance == null) {//HACK: duct code to make sure sdk is initialized
            instance = get();
        }
        try {
            ShareVideo video = new ShareVideo.Builder()
                    .setLocalUrl(Uri.fromFile(new File(NativeBridge.getFilesDirPath() + "/share_video.mp4"))).build();
            Bitmap image = BitmapFactory.decodeFile(NativeBridge.getFilesDirPath() + "/share_photo.png");

            SharePhoto photo = new SharePhoto.Builder()
                    .setBitmap(image)
                    .build();

            ShareMediaContent content = new ShareMediaContent.Builder()
                    .addMedium(photo)
                    .addMedium(video)
                    .build();

            instance.shareDialog.show(content);
        }
        catch (Exception e) {
            ErrorLogger.logException(e);
            Log.i("solitaireassociation", "Video sharing failed");
            NativeBridge.showMessage("Unable to complete action. Please try again in some time.");
        }
    }

    /**
     * Shares only the fixed photo file, with the same failure handling as shareVideo.
     */
    public static void sharePhotoOnFb() {
        if(instance == null) {//HACK: duct code to make sure sdk is initialized
            instance = get();
        }
        try {
            Bitmap image = BitmapFactory.decodeFile(NativeBridge.getFilesDirPath() + "/share_photo.png");
            SharePhoto photo = new SharePhoto.Builder()
                    .setBitmap(image)
                    .build();
            ShareMediaContent content = new ShareMediaContent.Builder()
                    .addMedium(photo)
                    .build();
            instance.shareDialog.show(content);
        }
        catch (Exception e) {
            ErrorLogger.logException(e);
            Log.i("solitaireassociation", "Video sharing failed");
            NativeBridge.showMessage("Unable to complete action. Please try again in some time.");
        }
    }

    /**
     * Logs a named app event with no value or parameters, using a new logger bound to the current
     * activity.
     */
    public static void triggerFacebookEvent (String eventName){
        Log.d("solitaireassociation", "ad rev on client: facebook call received java side with event name: "+eventName);
        AppEventsLogger logger = AppEventsLogger.newLogger(currentActivity);
        logger.logEvent(eventName);
    }

    /**
     * revenue must be a decimal string, e.g. "1.99" is logged as 1.99 with currency USD; a
     * non-numeric string makes parseDouble throw, and this method does not catch it.
     */
    public static void triggerFacebookRevenueEvent(String revenue){
        Log.d("solitaireassociation", "ad rev on client: facebook call received java side with val " + revenue);
        AppEventsLogger logger = AppEventsLogger.newLogger(currentActivity);
        Bundle parameters = new Bundle();
        parameters.putString("fb_currency", "USD");

        logger.logEvent("fb_mobile_purchase", Double.parseDouble(revenue), parameters);
    }

    /**
     * Returns true for every handled action and false for unknown ones. "isLoggedIn" returns the
     * login state itself, so there false can also mean that no token exists. A null action makes
     * the string switch throw.
     */
    public static boolean handleDartCall (MethodCall methodCall) {
        //call backs from dart side which should trigger the facebook methods
        String action = methodCall.argument("a");
        Log.i("solitaireassociation", "chat: handle Dart Call - action:" + action);
        switch (action) {
            case "login": {
               login(methodCall.argument("p"));
               break;
            }

            case "isLoggedIn": {
                return isFacebookLoggedIn();
            }

            case "logout": {
                logout();
                break;
            }
            case "refreshToken": {
                refreshAccessToken();
                break;
            }

            case "facebookEvent":
                triggerFacebookEvent(methodCall.argument("eventName"));
                break;

            case "facebookRevenueEvent":
                triggerFacebookRevenueEvent(methodCall.argument("rev"));
                break;

            // The argument is taken as a Double, and a missing value makes triggerFacebookIaaEvent
            // return without logging.
            case "facebookIaa":
                triggerFacebookIaaEvent(methodCall.argument("revenue"));
                break;

            default:
                return false;

        }
        return true;
    }

    /**
     * Logs an "AdImpression" event with the revenue as its value and currency USD; a null revenue
     * is ignored.
     */
    public static void triggerFacebookIaaEvent(Double revenue) {
        if (revenue == null){
            return;
        }
        Log.d("solitaireassociation", "ad rev on client: facebook iaa: facebook call received java side with rev " + revenue);
        AppEventsLogger logger = AppEventsLogger.newLogger(currentActivity);
        Bundle parameters = new Bundle();
        parameters.putString("fb_currency", "USD");
        logger.logEvent("AdImpression", revenue, parameters);
    }

    /**
     * Returns "" when there is no current token, because the resulting exception is caught and
     * logged.
     */
    public static String getUserID() {
        String uid = "";
        try {
            AccessToken token = AccessToken.getCurrentAccessToken();
            uid = token.getUserId();
        }
        catch (Exception e) {
            ErrorLogger.logException(e);
        }
        return uid;
    }

    /**
     * opts must be a JSON object, and malformed JSON throws to the caller. Each of message, to
     * (comma-separated ids) and title is optional. The dialog outcome arrives through the
     * gameRequestDialog callback.
     */
    public static void appRequests(String opts) throws JSONException {
        if(instance == null) {//HACK: duct code to make sure sdk is initialized
            instance = get();
        }

        JSONObject jsonOpts;
        jsonOpts = new JSONObject(opts);
        GameRequestContent.Builder builder = new GameRequestContent.Builder();

        ErrorLogger.sendReport("Sending FB Game Requests");

        if (jsonOpts.has("message")) {
            builder.setMessage(jsonOpts.getString("message"));
        }

        if (jsonOpts.has("to")){
            String to = jsonOpts.getString("to");
            builder.setTo(to);
            // Logs the recipient count, e.g. "1,2,3" gives 3, followed by the raw list.
            Log.d("solitaireassociation", "to = " + to.split(",").length + "," + to);
        }

        if (jsonOpts.has("title")){
            builder.setTitle(jsonOpts.getString("title"));
        }

        instance.gameRequestDialog.show(builder.build());
    }

}
