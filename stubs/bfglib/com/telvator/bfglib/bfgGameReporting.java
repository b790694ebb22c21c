/*
 * Replacement for the publisher's SDK: game reporting. The reporting server is not rebuilt: each
 * event is logged with its argument.
 */
package com.telvator.bfglib;

import android.util.Log;

public class bfgGameReporting {
    private static final bfgGameReporting INSTANCE = new bfgGameReporting();

    public static bfgGameReporting sharedInstance() {
        return INSTANCE;
    }

    private void report(String event, Object argument) {
        Log.d("bfgGameReporting", argument == null ? event : event + " " + argument);
    }

    public void logMainMenuShown() {
        report("logMainMenuShown", null);
    }

    public void logRateMainMenuCanceled() {
        report("logRateMainMenuCanceled", null);
    }

    public void logOptionsShown() {
        report("logOptionsShown", null);
    }

    public void logPurchaseSuccessful() {
        report("logPurchaseSuccessful", null);
    }

    public void logPurchaseSuccessful(String id) {
        report("logPurchaseSuccessful", id);
    }

    public void logPurchaseMainMenuShown() {
        report("logPurchaseMainMenuShown", null);
    }

    public void logPurchasePayWallShown(String id) {
        report("logPurchasePayWallShown", id);
    }

    public void logLevelStart(String id) {
        report("logLevelStart", id);
    }

    public void logLevelFinished(String id) {
        report("logLevelFinished", id);
    }

    public void logMiniGameStart(String id) {
        report("logMiniGameStart", id);
    }

    public void logMiniGameSkipped(String id) {
        report("logMiniGameSkipped", id);
    }

    public void logMiniGameFinished(String id) {
        report("logMiniGameFinished", id);
    }

    public void logAchievementEarned(String id) {
        report("logAchievementEarned", id);
    }

    public void logTellAFriendTapped() {
        report("logTellAFriendTapped", null);
    }

    public void logIAPButtonTapped(int id) {
        report("logIAPButtonTapped", id);
    }

    public void logGameCompleted() {
        report("logGameCompleted", null);
    }
}
