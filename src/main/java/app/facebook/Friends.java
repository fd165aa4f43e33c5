/*
 * Keeps one shared copy of the player's friend lists and bookkeeping values, stored as a single
 * JSON object through GameBridge local storage. attemptUpdate refreshes at most once per 86400
 * timestamp units. FacebookBridge fetches playing friends, updatePlayingFriends stores them and
 * requests invitable friends, and updateInvitableFriends stores those and stamps lastUpdate. The
 * ps list uses the same throttle, and its results arrive in respHandler. reset,
 * downloadTopKInvitableFriends and respHandler use the shared object directly, so get() must have
 * run first.
 */
package app.facebook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.admon.GameBridge;

public class Friends {

    /**
     * Null until get() or one of the update or attempt methods creates it.
     */
    public static Friends instance = null;

    public JSONArray invitableFriends;
    public JSONArray playingFriends;
    public JSONArray psFriends;
    /**
     * Set only in updateInvitableFriends, so the daily wait restarts only when the second callback
     * of the refresh chain arrives.
     */
    public long lastUpdate;
    public long lastPsUpdate;
    public int lastReqTo;
    public int lastInviteTo;
    public JSONObject sentAtMap;
    public static Context context;

    public static void setContext(Context ctx){
        context = ctx;
    }

    /**
     * Clears memory only and does not call save(). A later load(), such as the one inside
     * updatePlayingFriends, restores the stored values.
     */
    public static void reset(){
        Log.d("solitaireassociation", "DEBUG:: reset friends called");
        instance.invitableFriends = new JSONArray();
        instance.playingFriends = new JSONArray();
        instance.psFriends = new JSONArray();
        instance.lastUpdate = 0;
        instance.lastPsUpdate = 0;
        instance.lastReqTo = 0;
        instance.lastInviteTo = 0;
        instance.sentAtMap = new JSONObject();
    }


    public Friends(){
        invitableFriends = new JSONArray();
        playingFriends = new JSONArray();
        psFriends = new JSONArray();
        lastUpdate = 0;
        lastPsUpdate = 0;
        lastInviteTo = 0;
        lastReqTo = 0;
        sentAtMap =new JSONObject();
    }

    public static void attemptPsFriendsUpdate() {
        if(instance == null){
            try{
                instance = Friends.get();
            }catch(Exception e){
                Analytics2.logException(e);
                return;
            }
        }
        Log.i("solitaireassociation", "DEBUG:: Friends.java attemptPsFriendsUpdate Attempting PS friends update");
        //update only when 1 day passed since last update
        if(NativeBridge.getCurrentTimestamp() - instance.lastPsUpdate > 24*3600){
            // With lastPsUpdate at 0 after construction or reset, any timestamp above 86400 passes
            // the check, so the first attempt syncs.
            Friends.syncPsFriends();
        }
        else {
            Log.i("solitaireassociation","DEBUG:: Unable to fetch friends right now ");
        }

    }

    public static void attemptUpdate() {
        if(instance == null){
            try{
                instance = Friends.get();
            }catch(Exception e){
                Analytics2.logException(e);
                return;
            }
        }
        Log.i("solitaireassociation", "DEBUG:: Friends.java attemptUpdate Attempting friend list update");
        //update only when 1 day passed since last update
        if(NativeBridge.getCurrentTimestamp() - instance.lastUpdate > 24*3600){
            // Only starts the asynchronous chain. Until updateInvitableFriends runs, repeated
            // calls pass the check again and send the request again.
            FacebookBridge.getPlayingFriends();
        }
        else {
            Log.i("solitaireassociation","DEBUG:: Unable to fetch friends right now "+instance.lastUpdate);
        }
        Friends.attemptPsFriendsUpdate();
    }


    /**
     * Copies eight stored fields in order, so a missing key stops the copy partway. For example,
     * stored data lacking psFriends still updates the first six fields, and then the catch
     * rewrites storage with all eight from the current values. With nothing stored, the same path
     * writes the defaults.
     */
    public final boolean load() {
        boolean result = true;
        try {
            String username = "";
            JSONObject friendData = new JSONObject(GameBridge.loadFromLocalStorage(username));
            playingFriends = friendData.getJSONArray("playingFriends");
            invitableFriends = friendData.getJSONArray("invitableFriends");
            lastUpdate = friendData.getLong("lastUpdate");
            lastReqTo = friendData.getInt("lastReqTo");
            lastInviteTo = friendData.getInt("lastInviteTo");
            sentAtMap = friendData.getJSONObject("sentAtMap");

            psFriends = friendData.getJSONArray("psFriends");
            lastPsUpdate = friendData.getLong("lastPsUpdate");

        } catch (Exception e) {
            instance.save();
            Log.i("solitaireassociation", "Exception when reading friends data.");
            result = false;
        }
        return result;
    }

	/**
	 * The result of load() is ignored, so a failed load still returns an object holding defaults.
	 */
	public static Friends get() throws Exception {
		if(instance == null){
            instance = new Friends();
            instance.load();
        }
        return instance;
    }


    /**
     * Serializes the static instance rather than this, under the same empty username key that
     * load() reads.
     */
    public boolean save() {
        boolean result = true;

        try {
            JSONObject friendData = new JSONObject();
            friendData.put("playingFriends", instance.playingFriends);
            friendData.put("invitableFriends", instance.invitableFriends);
            friendData.put("psFriends", instance.psFriends);
            friendData.put("lastUpdate", instance.lastUpdate);
            friendData.put("lastPsUpdate", instance.lastPsUpdate);
            friendData.put("lastReqTo", instance.lastReqTo);
            friendData.put("lastInviteTo", instance.lastInviteTo);
            friendData.put("sentAtMap", instance.sentAtMap);
            String username = "";
            GameBridge.saveToLocalStorage(username, friendData.toString());

        } catch (Exception e) {
            result  = false;
            Analytics2.logException(e);
        }

        return result;
    }

    /**
     * Each entry needs picture.data.url and name, and K must not exceed the invitable list length.
     * Otherwise JSONException reaches the caller.
     */
    public static void downloadTopKInvitableFriends(int K) throws JSONException {
        Log.d("solitaireassociation", "starting download top k friends");
        String url = "";
        JSONObject friend;

        for(int i=0; i<K; i++) {
            friend = instance.invitableFriends.getJSONObject(i);
            // url grows across iterations, so each download call gets every entry so far. With K=2
            // the second call receives "u0,n0.jpg;u1,n1.jpg;".
            url += friend.getJSONObject("picture").getJSONObject("data").getString("url")+ "," + friend.getString("name") + ".jpg;";
            GameBridge.downloadFile(friend.getString("name"), url, "", "", "");
        }
        Log.d("solitaireassociation", "downloading invitable friends "+url);
    }


    // Returns the last picked index, or -4 when a picture is missing
    public static int getRandomInvitable(Bitmap[] icons, String[] names, int icons_count){
        int offset = Friends.getRandomInvitableIndex();
        if(offset == -1 || offset == -2 || offset == -3)
            return offset;
        

        int i=0, pos = offset, len = instance.invitableFriends.length();
        JSONObject friend;
        try{
            while(i<icons_count){
            // Steps are cumulative and wrap within the first ten entries: from offset 3 with three
            // icons, the positions are 3, 4 and 6. A position at or past the list length becomes
            // 0.
            pos = (pos + i) % 10;
            pos = (pos < len) ? pos : 0;
            friend = instance.invitableFriends.getJSONObject(pos);
            names[i] = friend.getString("name");


            // Expects the friend's name plus ".jpg" in the app files directory, which is the file
            // name downloadTopKInvitableFriends puts in its request. A failed decode returns -4
            // with names and icons only partly filled.
            icons[i] = BitmapFactory.decodeFile(NativeBridge.getFilesDirPath()+ "/" +names[i]+ ".jpg");
            if(icons[i] == null)
                return -4;
            else
                i++;
            }
        }
        catch(Exception e){
            Analytics2.logException(e);
            return -1;
        }
        return pos;
    }



    // -2: no friends loaded, -3: no invitable friends
    public static int getRandomInvitableIndex(){
        if(instance == null)
            return -2;
        int len= instance.invitableFriends.length();
        if(len == 0)
            return -3;
        int index = NativeBridge.getRandomIntInRange(0, 10);
        // An index equal to len is kept. With four friends a pick of 4 passes here, and
        // getRandomInvitable then maps it to 0 because it is not below the length.
        index = (index <= len ? index :0);
        return index;
    }


    public static void updatePlayingFriends(JSONObject result) {
        try {
            if(instance == null){
                try{
                    instance = Friends.get();
                }catch(Exception e){
                    Analytics2.logException(e);
                    return;
                }
            }
            // Reloading first drops any unsaved in-memory changes before the new list is written
            // and saved.
            instance.load();
            instance.playingFriends = result.getJSONArray("data");
            instance.save();
            FacebookBridge.getInvitableFriends();
        } catch (Exception e) {
            Analytics2.logException(e);
        }

    }

    public static void updateInvitableFriends(JSONObject result) {
        try {
            if (instance == null) {
                instance = Friends.get();
            }
            if (instance == null) return;
            instance.load();
            instance.invitableFriends = result.getJSONArray("data");
            Log.i("solitaireassociation", "Invitable friends:" + instance.invitableFriends.length());
            // Stamped only after both lists are stored, which starts the next wait in
            // attemptUpdate.
            instance.lastUpdate = NativeBridge.getCurrentTimestamp();
            instance.save();

            Log.i("solitaireassociation","DEBUG:: Friends fetched:"+instance.invitableFriends.length()+";"
                +instance.playingFriends.length());

        } catch (Exception e){
            Analytics2.logException(e);
        }

    }




    /**
     * Returns early unless the access token, refId and fbid in the AppConfig base map are all
     * non-empty. A failure in AppConfig.get() is only logged, and the map is still read.
     */
    public static void syncPsFriends(){
        Log.i("solitaireassociation","Attempting to sync ps friends");

        try {
            AppConfig.get();
        } catch (Exception e) {
            Analytics2.logException(e);
        }
        HashMap<String, String> base = AppConfig.getBaseMap();
        String fbAT = base.get("fbAccessToken");
        String refId = base.get("refId");
        String fbId = base.get("fbid");

        if (fbAT.equals("") ||  refId.equals("")||fbId.equals("")){
            Log.i("solitaireassociation", "Not yet ready to fetch ps friends");
            return;
        }

    }

    /**
     * Only successful "sync" responses are handled. "psfriends" is a JSON string holding an object
     * whose "Friends" array replaces psFriends, and the new lastPsUpdate restarts the daily wait.
     */
    public static void respHandler(String op, JSONObject res, boolean success) {

        if (op.equals("sync")) {
            if(!success){
                return;
            }
            try {
                String friendsList = res.getString("psfriends");
                JSONObject friends = new JSONObject(friendsList);
                instance.psFriends = friends.getJSONArray("Friends");
                instance.lastPsUpdate = NativeBridge.getCurrentTimestamp();
                instance.save();
            } catch(Exception e){
                Analytics2.logException(e);
            }
        }
    }


    /**
     * Builds a Graph API picture URL for user id s at 200 by 200 pixels, with the current access
     * token as a query parameter. It reads no instance state.
     */
    public String getFbPicUrl(String s) {
        String accessToken = FacebookBridge.getAccessToken();
        String url = "https://graph.facebook.com/";
        url += s + "/picture?type=normal&width=200&height=200&access_token=" + accessToken;
        return url;
    }
}
