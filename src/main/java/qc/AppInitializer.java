package qc;

import android.app.Activity;

import app.admon.AppHelper;
import app.admon.GameBridge;
import app.admon.NativeGameConfig;
import app.store.QuestManager;

/**
 * The first step of NativeBridge.init: gives the activity to the helpers that read the game's
 * files (local storage, the native game config, the quests), so that the runtime config and the
 * experiments NativeBridge.init loads next can be read.
 */
public final class AppInitializer {
    private AppInitializer() {
    }

    public static void init(Activity activity) {
        AppHelper.setContext(activity);
        GameBridge.setContext(activity);
        GameBridge.initLocalStorage(activity);
        NativeGameConfig.setContext(activity);
        QuestManager.setContext(activity);
    }
}
