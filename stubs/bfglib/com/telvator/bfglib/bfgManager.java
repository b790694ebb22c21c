/*
 * Replacement for the publisher's SDK: the manager. It keeps the game's activity for the other
 * parts and posts the start notifications. The publisher's screens and servers (more games, terms,
 * privacy, support, branding, ads) are not rebuilt: each call is logged, and the more-games screen
 * closes at once.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class bfgManager {
    private static final String LOG_TAG = "bfgManager";
    private static final bfgManager INSTANCE = new bfgManager();

    private static Activity activity;
    private static boolean coldStartPosted;
    private static boolean paused;

    public static bfgManager sharedInstance() {
        return INSTANCE;
    }

    static Activity getActivity() {
        return activity;
    }

    static void post(String name, Object object) {
        Log.d(LOG_TAG, "Post " + name);
        NSNotificationCenter.defaultCenter().postNotification(name, object);
    }

    public static void initializeWithActivity(Activity a, Bundle savedInstanceState) {
        activity = a;
    }

    /** The first activity created starts the app cold: posted after its onCreate returns. */
    public static void activityCreated(Activity a) {
        if (!coldStartPosted) {
            coldStartPosted = true;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    post("BFGPROMODASHBOARD_NOTIFICATION_CONTINUE", null);
                }
            });
        }
    }

    public static void activityStarted(Class<?> c) {
        Log.d(LOG_TAG, "activityStarted " + c.getSimpleName());
    }

    public static void activityFinished(Class<?> c) {
        Log.d(LOG_TAG, "activityFinished " + c.getSimpleName());
    }

    public static void pause(Class<?> c) {
        paused = true;
    }

    /** A resume after a pause is a warm start. */
    public static void resume(Class<?> c) {
        if (paused) {
            paused = false;
            post("BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED", null);
        }
    }

    public static void destroy() {
        Log.d(LOG_TAG, "destroy");
    }

    public static void startAds(int position) {
        Log.d(LOG_TAG, "startAds " + position);
    }

    public static void stopAds() {
        Log.d(LOG_TAG, "stopAds");
    }

    public void notification_purchase_ended(NSNotification notification) {
        Log.d(LOG_TAG, "notification_purchase_ended");
    }

    public void showMoreGames() {
        Log.d(LOG_TAG, "showMoreGames");
        post("BFGPROMODASHBOARD_NOTIFICATION_MOREGAMES_CLOSED", null);
    }

    public void startBranding() {
        Log.d(LOG_TAG, "startBranding");
    }

    public void stopBranding() {
        Log.d(LOG_TAG, "stopBranding");
    }

    public void showTerms() {
        Log.d(LOG_TAG, "showTerms");
    }

    public void showPrivacy() {
        Log.d(LOG_TAG, "showPrivacy");
    }

    public void showSupport() {
        Log.d(LOG_TAG, "showSupport");
    }
}
