/*
 * Starts an on-device automation channel and routes its HTTP requests into AutomationManager.
 * initialize checks the host settings and build number, creates AutomationHttpServer with this
 * object as the callback, sets the running flag and prepares the local automation_data.json. Until
 * initialize has set the flag, handleRequest and setupAutomationFile do nothing, and handleRequest
 * returns false.
 */
package ad.bridge

import ad.util.FileManager as FileStorage
import ad.util.Logger2
import app.admon2.AdmonSdk as SdkSingleton
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject

class AutomationController: AdInfo{

    /**
     * Only initialize sets this, and only from false to true; nothing resets it.
     */
    private var automationRunning = false

    /**
     * The Boolean returned here becomes the HTTP response body, either "true" or "false".
     */
    override fun handleRequest(uri: String, postData: String): Boolean {

        if(!automationRunning){
            Logger2.d("Automation:","httpServer: automation is not running returning")
            return false }

        Logger2.d("Automation:","httpServer: uri at automationcontroller = " + uri)
        var result =false

        // An unrecognised path leaves result false. "/userRuntime" and "/userExperiment" share one
        // handler.
        when (uri) {
            "/userLevel" -> {result = AutomationManager.getInstance().updateUserLevelData(postData)}
            "/userRuntime" -> {result = AutomationManager.getInstance().updateRuntimeAndExperimentData(postData)}
            "/userExperiment" -> {result = AutomationManager.getInstance().updateRuntimeAndExperimentData(postData)}
            "/Actions" -> {result = AutomationManager.getInstance().handleActions(postData)}
            "/showDebugger" -> {
                // Always reports true once the debugger call returns, whatever the debugger does.
                SdkSingleton.getInstance().mediation.showMediationDebugger(); result = true
            }

            "/sessionLevelConfig" -> {result = AutomationManager.getInstance().saveSessionLevelConfig(postData)}
        }
        return result
    }

    fun setupAutomationFile()
    {
        if(!automationRunning) {
            Logger2.d("Automation:","not able to setup file as automation is not running")
            return
        }
        try {
            val automationFileContent = FileStorage.readFile("automation_data.json")
            var json: JsonObject
            // A missing or blank file is treated as an empty JSON object.
            if (automationFileContent.isBlank()) {

                json = buildJsonObject { }
            } else {
                // Text that isn't a JSON object makes jsonObject throw, and the catch below logs
                // it.
                json = Json.parseToJsonElement(automationFileContent).jsonObject
            }

            // The file is written only when it's empty or blank, as "{}", so existing automation
            // data is kept.
            if (json.isEmpty()) {

                val userData = buildJsonObject { }

                Logger2.d("Automation:", "Automation: saved to local storage")
                FileStorage.writeFile("automation_data.json",userData.toString());

            } else {
                Logger2.d("Automation:", "Automation: storage already present data = ${json}")
            }
            } catch(e :Exception){
                Logger2.e("Automation:", "exception while update user details status", e)
            }
        }

        fun initialize() {
            val sdkSingleton = SdkSingleton.getInstance()
            if(sdkSingleton.admonConfig.automationEnabled() && sdkSingleton.admonConfig.testMode()) {
                // Even build numbers skip automation entirely. For example, build 42 returns here,
                // while build 41 continues.
                if(sdkSingleton.applicationData.buildNumber % 2 == 0) {
                    Logger2.d("Automation:", "httpServer: buildNumber is even hence returning buildnum = ${sdkSingleton.applicationData.buildNumber}" )
                    return
                }
                Logger2.d("Automation:", "setting up automation file")
                // The server starts inside its own constructor, so creating it is enough to begin
                // listening.
                AutomationHttpServer(sdkSingleton.admonConfig.automationServerPort(), this)
                // This must be set before setupAutomationFile runs, because that method returns
                // early while the flag is false.
                automationRunning = true
                Logger2.d("Automation:", "automation set to true")
                setupAutomationFile()


            }
            else{
                Logger2.d("Automation:", "httpServer: automationEnabled ${sdkSingleton.admonConfig.automationEnabled()}"  )
                Logger2.d("Automation:", "httpServer: testMode ${sdkSingleton.admonConfig.testMode()}" )
            }

    }

    fun getIsAutomationRunning(): Boolean{
        return automationRunning
    }
}
