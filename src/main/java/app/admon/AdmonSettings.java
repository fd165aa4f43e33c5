/*
 * Holds the game name and the experiment and runtime file names, each built as
 * 52-environment-suffix.
 */
package app.admon;

public class AdmonSettings {
   public static final String experimentFileName = "52-" + AppHelper.getEnvString() + "-PSUserExperiment.json";
   public static final String runtimeFileName = "52-" + AppHelper.getEnvString() + "-PSRuntime.json";
   public static String gameName = "Solitaire Association";
}
