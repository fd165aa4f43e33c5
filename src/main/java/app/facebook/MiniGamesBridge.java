/*
 * Relays mini-game traffic between the game's JavaScript side and the Flutter module. Flutter
 * calls enter through handleDartCall, which copies the known optional arguments into a JSON
 * object. It then forwards that object, or a single argument, to a psMiniGamesObj function through
 * JsBridge or GameBridge. Calls from native code go the other way: each builds a JSON message with
 * a route and an action, often by splitting a colon-separated string into fields, and sends it
 * through FlutterBridge. In most senders, a JSON or parse error is logged and the partly built
 * object is still sent, so Flutter can receive a message missing its later fields.
 */
package app.facebook;

import android.util.Log;

import io.flutter.plugin.common.MethodCall;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;

import app.admon.GameBridge;
import game.JsBridge;
import bridge.FlutterBridge;

public class MiniGamesBridge {

    /**
     * Maps three game names to the content keys that initPSContent writes. Any other name, for
     * example "LetterHunt", passes through unchanged.
     */
    public static String getContentNameFromGameName(String gameName){
        if (gameName.equals("LetterRush"))
            return "anagram";
        else if (gameName.equals("WordSearch"))
            return "word_search";
        else if(gameName.equals("Boggle"))
            return "boggle";
        return gameName;
    }

    public static int getRequiredTicketCount(String miniEventID){
        // Takes the second dash-separated field as the count, so "ev-3-x" gives 3. An ID without a
        // dash throws ArrayIndexOutOfBoundsException, and a non-numeric field throws
        // NumberFormatException; configData, its caller, catches both.
        String[] id_parts = miniEventID.split("-");
        return Integer.parseInt(id_parts[1]);
    }

    public static void setFlutterBannerPosition(String gameName){
        /*Sets the banner position; called before sending the game data to flutter*/

        boolean setTop = false;
        // Only the three word games set the banner to the top. Every other game, LetterHunt
        // included, passes false.
        switch(gameName){
            case "LetterRush":
            case "WordSearch":
            case "Boggle":
                setTop = true;
                break;
            default:
                break;
        }
        FlutterBridge.setFlutterBannerPositionTop(setTop);
    }

    public static void passMinigamesDataToFlutter(String data, boolean cachedInfo){
        // cachedInfo goes straight to FlutterBridge, and every caller in this class passes false.
        FlutterBridge.sendDataToFlutterModule(data, cachedInfo);
    }


    /*----------Functions directly called by Flutter---------*/

    public static boolean handleDartCall(MethodCall call){
        // The method always returns true, even for an unknown action, which reaches the default
        // branch and does nothing.
        String action = call.<String>argument("a");
        JSONObject selfData = new JSONObject();

            // Every argument present is copied, whatever the action. Put errors are swallowed, so
            // selfData holds whatever subset was readable. Only handleMiniGamesData, closeGame,
            // assetsDownloaded and objectRevealed use it.
            try{
                if (call.hasArgument("eventType"))
                    selfData.put("eventType",call.argument("eventType"));
                if (call.hasArgument("ticketsLeft")) 
                    selfData.put("ticketsLeft",call.argument("ticketsLeft"));
                if (call.hasArgument("score"))
                    selfData.put("score",call.argument("score")); 
                if (call.hasArgument("wordsSolved")) 
                    selfData.put("wordsSolved",call.argument("wordsSolved"));
                if (call.hasArgument("longestWordFound")) 
                    selfData.put("longestWordFound",call.argument("longestWordFound"));
                if (call.hasArgument("invalidWordsCount"))
                    selfData.put("invalidWordsCount", call.argument("invalidWordsCount"));
                if (call.hasArgument("objectIndex"))
                    selfData.put("objectIndex",call.argument("objectIndex"));
		if (call.hasArgument("objectsRevealedInSceneCount"))
                    selfData.put("objectsRevealedInSceneCount",call.argument("objectsRevealedInSceneCount"));
                if (call.hasArgument("objectsRevealedInStageCount"))
                    selfData.put("objectsRevealedInStageCount",call.argument("objectsRevealedInStageCount"));
            }catch(Exception e){}

            switch(action){

                case "respHandler":
                    respHandler((String) call.argument("resp"));
                    break;

                case "updatePSContentCheckAndDownloadStatus":
                    updatePSContentCheckAndDownloadStatus();
                    break;

                case "playInterstitial":
                    playInterstitial();
                    break;

                case "startRewardedVideo":
                    // Passes call.method, the Flutter method name, as the ad data rather than any
                    // argument.
                    startRewardedVideo(call.method);
                    break;

                case "handleMiniGamesData":
                    handleMiniGamesData(selfData);
                    break;

                case "closeGame" :
                    closeGame(selfData);
                    break;

                case "assetsDownloaded":
                    // Both LetterHunt events go through GameBridge rather than JsBridge, with the
                    // whole selfData as the payload.
                    GameBridge.sendCallBack("psMiniGamesObj.letterHuntAssetsDownloaded",selfData.toString());
                    break;

                case "objectRevealed":
                    GameBridge.sendCallBack("psMiniGamesObj.letterHuntObjectRevealed",selfData.toString());
                    break;

                case "onPlayAnotherAction":
                    onPlayAnotherAction();
                    break;

                case "initComplete":
                    initComplete((String) call.argument("gameName"));
                    break;
                default:
                    break;
            }
            return true;
    }

    /*-------------Functions called by the native code-----------*/

    public static void respHandler(String message){
        // Doubles every backslash before the message reaches JsBridge, so a\b is sent as a\\b.
        message = message.replace("\\", "\\\\");
        Log.d("solitaireassociation", "PSMiniGames -> control reached on Native side and calling respHandler "+ message);
        try {
            JsBridge.sendJSCallBack("psMiniGamesObj.respHandler",message);
        }catch ( Exception e){
            Log.d("solitaireassociation", "PSMiniGames -> control reached on Native side and calling respHandler catch "+e.toString());
        }
    }

    public static void initMiniGames(String str){
        Log.d("solitaireassociation", "PSMiniGames -> control reached on Native side and calling initMiniGames");
        // Each colon-separated route gets its own init message, so "LetterRush:Boggle" sends two.
        // An empty string still sends one message with an empty route, because split returns a
        // single empty element.
        String[] parts = str.split(":");
        // first send init message on flutter
        for(int i = 0; i < parts.length; i++){
            JSONObject filePackState = new JSONObject();
            try {
                filePackState.put("route", parts[i]);
                filePackState.put("action", "init");
            }
            catch (Exception e) {
                Log.d("solitaireassociation", "PSMiniGames -> control reached on Native side and calling initMiniGames catch");
            }
            passMinigamesDataToFlutter(filePackState.toString(), false);

        }
    }

    public static void sendRequestDataToFlutterForRefresh(String alphabetArray, String refreshEndPoint){
        Log.d("solitaireassociation", "PSMiniGames -> control reached on Native side and sendRequestDataToFlutterForRefresh"+alphabetArray);
        JSONObject sendRequestDataToFlutterData = new JSONObject();
        try {
            // The route is fixed to LetterRush whatever game asked. The alphabet string goes under
            // data unchanged, next to the refresh endpoint.
            sendRequestDataToFlutterData.put("route", "LetterRush");
            sendRequestDataToFlutterData.put("action", "refreshRequest");
            sendRequestDataToFlutterData.put("data", alphabetArray);
            sendRequestDataToFlutterData.put("refreshEndPoint", refreshEndPoint);
        }
        catch (Exception e) {
            Log.d("solitaireassociation", "PSMiniGames -> control reached on Native side and calling sendRequestDataToFlutterForRefresh catch");
        }
        passMinigamesDataToFlutter(sendRequestDataToFlutterData.toString(), false);
    }

    public static void sendRequestDataToFlutterForFetch(String fetchEndPoint){
        Log.d("solitaireassociation", "PSMiniGames -> control reached on Native side and sendRequestDataToFlutterForFetch"+fetchEndPoint);
        JSONObject sendDataToFlutterData = new JSONObject();
        try {
            sendDataToFlutterData.put("route", "LetterRush");
            sendDataToFlutterData.put("action", "fetchRequest");
            // Here the endpoint itself is the data value, whereas the refresh message keeps it
            // under its own key.
            sendDataToFlutterData.put("data", fetchEndPoint);
        }
        catch (Exception e) {
            Log.d("solitaireassociation", "PSMiniGames -> control reached on Native side and calling sendRequestDataToFlutterForFetch catch");
        }
        passMinigamesDataToFlutter(sendDataToFlutterData.toString(), false);
    }

    public static void checkAndShowLBLiteOnFlutter(String gameName, String lbLiteData){
        Log.d("solitaireassociation", "PSMiniGames -> control reached on Native side and checkAndShowLBLiteOnFlutter"+lbLiteData);
        JSONObject lbLiteModuleData = new JSONObject();
        try {
            lbLiteModuleData.put("route", gameName);
            lbLiteModuleData.put("action", "lbLite");
            lbLiteModuleData.put("data", lbLiteData);
        }
        catch (Exception e) {
            Log.d("solitaireassociation", "PSMiniGames -> control reached on Native side and calling checkAndShowLBLiteOnFlutter catch");
        }
        passMinigamesDataToFlutter(lbLiteModuleData.toString(), false);
    }

    public static void configData(String gameName, String configData){
        Log.d("solitaireassociation", "PSMiniGames -> control reached on Native side and calling configData " + configData);
        // For LetterHunt every colon-separated field becomes a string element of a JSON array. For
        // other games the fields are, in order, the mini-event ID, tournament name, coins, event
        // time and FTUE play delay.
        String[] configValues =  configData.split(":");
        JSONObject configDataModuleData = new JSONObject();
        try {

            configDataModuleData.put("route", gameName);
            configDataModuleData.put("action", "config");
            if(gameName.equals("LetterHunt")){
                configDataModuleData.put("config", new JSONArray(Arrays.asList(configValues)));
            }
            else{
                // Example: "ev-5:Cup:100:3600:2" yields ticketsRequiredToPlay 5, tournamentName
                // Cup, coinsRequiredToPlay 100, eventTime 3600 and ftuePlayDelay 2. A missing or
                // non-numeric field stops filling at that point, and the message goes out with
                // only the fields put before it.
                configDataModuleData.put("ticketsRequiredToPlay",getRequiredTicketCount(configValues[0]));
                configDataModuleData.put("tournamentName", configValues[1]);
                configDataModuleData.put("coinsRequiredToPlay", Integer.parseInt(configValues[2]));
                configDataModuleData.put("eventTime", Integer.parseInt(configValues[3]));
                configDataModuleData.put("ftuePlayDelay", Integer.parseInt(configValues[4]));
            }
        }
        catch (Exception e) {
            Log.d("solitaireassociation", "PSMiniGames -> control reached on Native side and calling configData catch");
        }
        passMinigamesDataToFlutter(configDataModuleData.toString(), false);
    }

    public static void sendIconForOutro(String iconInfoData){
        Log.d("solitaireassociation", "PSMiniGames -> control reached on Native side and calling sendIconForOutro "+iconInfoData);
        // The expected form is "route:icon:curCoins", for example "Boggle:4:250". The route comes
        // from this string, not from a separate game-name argument.
        String[] infoValues =  iconInfoData.split(":");
        JSONObject sendIconForOutroModuleData = new JSONObject();
        try {
            sendIconForOutroModuleData.put("route", infoValues[0]);
            sendIconForOutroModuleData.put("action", "update_data");
            sendIconForOutroModuleData.put("icon", Integer.parseInt(infoValues[1]));
            sendIconForOutroModuleData.put("curCoins", Integer.parseInt(infoValues[2]));
        }
        catch (Exception e) {
            Log.d("solitaireassociation", "PSMiniGames -> control reached on Native side and calling sendIconForOutro catch");
        }
        passMinigamesDataToFlutter(sendIconForOutroModuleData.toString(), false);
    }

    public static void updatePlayAnotherStatus(String gameName, String playResult){
        Log.d("solitaireassociation", "PSMiniGames -> control reached on Native side and calling updatePlayAnotherStatus");
        JSONObject updatePlayAnotherStatusModuleData = new JSONObject();
        String[] updatePlayAnotherStatusValues =  playResult.split(":");
        try {
            updatePlayAnotherStatusModuleData.put("route", gameName);
            updatePlayAnotherStatusModuleData.put("action", "updatePlayAnotherStatus");
            // Only the first colon-separated field is read. Boolean.parseBoolean yields true only
            // for "true", ignoring case, so any other text sends false.
            updatePlayAnotherStatusModuleData.put("enablePlayAnother", Boolean.parseBoolean(updatePlayAnotherStatusValues[0]));
        }
        catch (Exception e) {
            Log.d("solitaireassociation", "PSMiniGames -> control reached on Native side and calling updatePlayAnotherStatus catch");
        }
        passMinigamesDataToFlutter(updatePlayAnotherStatusModuleData.toString(), false);
    }

    public static void playGame(String gameName, String config){
        Log.d("solitaireassociation", "PSMiniGames -> control reached on Native side and calling playGame "+gameName+config);
        JSONObject playGameModuleData = new JSONObject();
        // LetterHunt receives the raw config string as info. Other games expect
        // "tickets:endTimeStamp:miniEventID:puzzleTheme", for example "3:86400:ev-2-a:forest".
        // Integer.parseInt limits the timestamp to 2147483647; a larger value throws and leaves
        // only route and action set.
        String[] playGameConfig = config.split(":");
        try {
            playGameModuleData.put("route", gameName);
            playGameModuleData.put("action", "open");

            if(gameName.equals("LetterHunt")){
                playGameModuleData.put("info", config);
            }
            else{
                playGameModuleData.put("currentTickets", Integer.parseInt(playGameConfig[0]));
                playGameModuleData.put("endTimeStamp", Integer.parseInt(playGameConfig[1]));
                playGameModuleData.put("miniEventID", playGameConfig[2]);
                playGameModuleData.put("puzzleTheme", playGameConfig[3]);
            }

        }
        catch (Exception e) {
            Log.d("solitaireassociation", "PSMiniGames -> control reached on Native side and calling playGame catch");
        }
        // The banner position is sent before the open message, so Flutter already has it when the
        // game opens.
        setFlutterBannerPosition(gameName);
        // Uses the four-argument FlutterBridge overload with true as the first flag, unlike the
        // two-argument path with false that the other senders take.
        FlutterBridge.sendDataToFlutterModule(playGameModuleData.toString(), true, false, false);
    }

    public static void initPSContent(String str){
        Log.d("solitaireassociation", "PSMiniGames -> control reached on Native side initPSContent");
        String[] parts = str.split(":");
        JSONObject initPSContentModuleData = new JSONObject();
        try{
            initPSContentModuleData.put("route", "PSContent");
            initPSContentModuleData.put("action", "init");
            // Each listed game becomes a key set to 1 after mapping, so "LetterRush:Boggle" adds
            // "anagram":1 and "boggle":1. A duplicate name just rewrites the same key.
            for(int i = 0; i < parts.length; i++){
                String tempGameName = getContentNameFromGameName(parts[i]);
                initPSContentModuleData.put(tempGameName, 1);
            }
        }
        catch(Exception e){
            Log.d("solitaireassociation", "PSMiniGames -> control reached on Native side and calling initPSContent catch");
        }
        passMinigamesDataToFlutter(initPSContentModuleData.toString(), false);
    }

    public static void onRewardVideoComplete(String gameName){
        Log.d("solitaireassociation", "PSMiniGames -> control reached on Native side and calling onRewardVideoComplete");
        JSONObject onRewardVideoCompleteModuleData = new JSONObject();
        try {
            // Carries only the route and action, with no reward details.
            onRewardVideoCompleteModuleData.put("route", gameName);
            onRewardVideoCompleteModuleData.put("action", "onreward_complete");
        }
        catch (Exception e) {
            Log.d("solitaireassociation", "PSMiniGames -> control reached on Native side and calling sendIconForOutro catch");
        }
        passMinigamesDataToFlutter(onRewardVideoCompleteModuleData.toString(), false);
    }

    public static void closeGame(JSONObject metaData){
        Log.i("solitaireassociation", "PSMiniGames -> control reached on Native side and calling closeGame");
        // The payload is the selfData built in handleDartCall, serialized as JSON text.
        JsBridge.sendJSCallBack("psMiniGamesObj.closeGame", metaData.toString());
    }

    public static void handleMiniGamesData(JSONObject metaData){
        Log.i("solitaireassociation", "PSMiniGames -> control reached on Native side and calling handleMiniGamesData");
        JsBridge.sendJSCallBack("psMiniGamesObj.handleMiniGamesData", metaData.toString());
    }

    public static void startRewardedVideo(String adData){
        Log.i("solitaireassociation", "PSMiniGames -> control reached on Native side and calling startRewardedVideo");
        JsBridge.sendJSCallBack("psMiniGamesObj.startRewardedVideo", adData);
    }

    public static void updatePSContentCheckAndDownloadStatus(){
        // These three callbacks carry no payload, only an empty string.
        JsBridge.sendJSCallBack("psMiniGamesObj.updatePSContentCheckAndDownloadStatus", "");
    }

    public static void playInterstitial(){
        JsBridge.sendJSCallBack("psMiniGamesObj.playInterstitial", "");
    }

    public static void onPlayAnotherAction(){
        JsBridge.sendJSCallBack("psMiniGamesObj.onPlayAnotherAction", "");
    }

    public static void initComplete(String gameName){
        // The game name itself is the whole payload.
        JsBridge.sendJSCallBack("psMiniGamesObj.miniGameInitComplete", gameName);
    }

    /**
     * Unlike the other senders, it sends only when the JSON was built without error, and it drops
     * errors silently. The config goes in as one string, not as parsed fields.
     */
    public static void initLetterHunt(String data){
        try {
            JSONObject filePackState = new JSONObject();
            filePackState.put("route", "LetterHunt");
            filePackState.put("action", "init");
            filePackState.put("config", data);
            Log.d("solitaireassociation", "initLetterHunt init call ");
            FlutterBridge.sendDataToFlutterModule(filePackState.toString(), false);
        }
        catch (Exception e) { }
    }

}
