/*
 * Checks EchoesActivity's work with the publisher SDK classes, which log what they are asked to do
 * under their own tags, while the engine side is read from the native call log. Notifications are
 * posted through NSNotificationCenter, and purchases, ratings and reporting are driven through the
 * methods the engine calls. Dialogs are answered by clicking their buttons and idling the main
 * looper. The full build counts as purchased, and FreeApplication switches the package name so
 * that the free-build branch, which asks billing, can be run.
 */
package com.drabelio.games.bfg.echoes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgPurchase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

/** The game screen's work with the publisher's SDK. */
public class SdkTest extends EchoesTestCase {
    /** The free build: its package name ends in "free". */
    public static class FreeApplication extends Application {
        /**
         * Selected per test through Config; only the package name changes, and its "free" ending
         * is what selects the free-build behaviour.
         */
        @Override
        public String getPackageName() {
            return "com.telvator.echoes1googfree";
        }
    }

    private static EchoesActivity game() {
        EchoesActivity a = Robolectric.buildActivity(EchoesActivity.class).setup().get();
        // Idles the main looper so that work the activity posts while starting has run before a
        // test checks logs.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static void post(String name) {
        NSNotificationCenter.defaultCenter().postNotification(name, null);
    }

    private static List<String> purchaseCalls() {
        // Keeps only the purchase notifications, in order, so other native calls do not disturb
        // the comparison.
        return nativeCalls().stream().filter(c -> c.startsWith("nativeNotifyBFGPurchase")).toList();
    }

    @Test
    public void notificationsReachNative() {
        game();
        // The cold start arrives before the renderer exists, so the logo is only flagged; setting
        // isInitialized afterwards lets later notifications reach the engine directly.
        assertTrue("cold start before the renderer: logo flagged", EchoesRenderer.shouldShowLogo);
        EchoesRenderer.isInitialized = true;
        post("BFGPROMODASHBOARD_NOTIFICATION_CONTINUE");
        post("BFGPROMODASHBOARD_NOTIFICATION_MAINMENU");
        // The continue notification displays the logo and the main-menu one navigates, and each
        // reaches the engine once.
        assertEquals(Arrays.asList("nativeDisplayLogo", "nativeNavigateToMainMenu"),
                nativeCalls().subList(nativeCalls().size() - 2, nativeCalls().size()));
    }

    @Test
    public void warmStartAfterPause() {
        ActivityController<EchoesActivity> c = Robolectric.buildActivity(EchoesActivity.class).setup();
        // The first resume is a cold start; only a resume after a pause logs Warm Start.
        assertFalse(logs("Echoes").contains("Warm Start"));
        c.pause().resume();
        assertTrue(logs("Echoes").contains("Warm Start"));
    }

    @Test
    public void unpaidPurchaseFailsAndRestoreFails() throws Exception {
        EchoesActivity a = game();
        // With paid reset to false by resetStatics, the full build still reports itself purchased,
        // but beginning and restoring yield the codes 2, 3 and 5, and no success is reported.
        assertEquals("the full build counts as purchased", true, call(a, "isPurchased"));
        assertEquals(true, call(a, "beginPurchase"));
        call(a, "restorePurchase");
        assertEquals(Arrays.asList("nativeNotifyBFGPurchase 2", "nativeNotifyBFGPurchase 3", "nativeNotifyBFGPurchase 5"),
                purchaseCalls());
        assertFalse(logs("bfgGameReporting").contains("logPurchaseSuccessful"));
    }

    @Test
    public void paidPurchaseSucceedsAndIsReported() throws Exception {
        // Marking the purchase paid changes the codes to 2, 4 and 6 and reports the success.
        ReflectionHelpers.setField(bfgPurchase.sharedInstance(), "paid", true);
        EchoesActivity a = game();
        call(a, "beginPurchase");
        call(a, "restorePurchase");
        assertEquals(Arrays.asList("nativeNotifyBFGPurchase 2", "nativeNotifyBFGPurchase 4", "nativeNotifyBFGPurchase 6"),
                purchaseCalls());
        assertTrue(logs("bfgGameReporting").contains("logPurchaseSuccessful"));
    }

    @Test
    @Config(application = FreeApplication.class)
    public void freeBuildRestoresOnStartAndRunsBillingWithTheActivity() throws Exception {
        ActivityController<EchoesActivity> c = Robolectric.buildActivity(EchoesActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The free build restores on start, giving the same 5 that an unpaid restore gives, and
        // billing's service follows the activity through pause, resume and destroy.
        assertEquals(Arrays.asList("nativeNotifyBFGPurchase 5"), purchaseCalls());
        assertEquals("the free build asks billing", false, call(c.get(), "isPurchased"));
        c.pause().resume().destroy();
        assertTrue(logs("bfgPurchase").containsAll(Arrays.asList(
                "setupService", "startUsingService", "stopUsingService", "resumeUsingService", "cleanupService")));
    }

    @Test
    public void tellAFriendMailsTheGameAndDevice() throws Exception {
        // The manufacturer and model end up in the mail's subject and text, with the manufacturer
        // capitalised.
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-G900F");
        EchoesActivity a = game();
        call(a, "displayTellAFriend");
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent travels inside the chooser as its EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Try Echoes on my Samsung SM-G900F", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I am playing Echoes on my Samsung SM-G900F.\n\nGet it here: https://example.com/echoes/full",
                mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim());

        // With activity checking on, Robolectric refuses intents that no activity resolves, so the
        // chooser cannot start and the activity shows a toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        call(a, "displayTellAFriend");
        assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
    }

    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idles so that work the click posts runs before the caller checks results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ratingAnswersGivePromptResults() throws Exception {
        EchoesActivity a = game();
        // -1 means no prompt has been answered yet, and clearPromptResult returns to it.
        assertEquals(-1, call(a, "getRatingPromptResult"));
        call(a, "rateGame");
        assertEquals(true, call(a, "isRatingActive"));
        // Each answer maps to a result: neutral gives 2, positive gives 1 and marks the game
        // rated, and negative gives 0.
        answer(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(false, call(a, "isRatingActive"));
        assertEquals(2, call(a, "getRatingPromptResult"));
        call(a, "clearPromptResult");
        assertEquals(-1, call(a, "getRatingPromptResult"));

        call(a, "ratingImmediateTrigger");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, call(a, "getRatingPromptResult"));
        assertEquals(true, call(a, "isGameRated"));

        call(a, "rateGame");
        answer(DialogInterface.BUTTON_NEGATIVE);
        // Declining after the game was rated still replaces the result with 0.
        assertEquals("declining wins over rating", 0, call(a, "getRatingPromptResult"));
    }

    @Test
    public void publisherScreensAndNewsletter() throws Exception {
        EchoesActivity a = game();
        for (String screen : new String[] {"showMoreGames", "showTerms", "showPrivacy", "showSupport",
                "startBranding", "stopBranding", "showAds", "hideAds"}) {
            call(a, screen);
        }
        // showAds and hideAds log as startAds 1 and stopAds, and the other calls log under their
        // own names.
        assertTrue(logs("bfgManager").containsAll(Arrays.asList("showMoreGames", "showTerms", "showPrivacy",
                "showSupport", "startBranding", "stopBranding", "startAds 1", "stopAds")));
        // After these calls the engine has been told that user interactions are enabled.
        assertTrue(nativeCalls().contains("nativeSetUserInteractionsEnabled true"));

        // Confirming with an empty address sends nothing; the dialog's view is the EditText that
        // the address goes into.
        call(a, "displayNewsletter");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("no address: not sent", false, call(a, "isHalfLetterSent"));
        call(a, "displayNewsletter");
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("player@example.com");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(true, call(a, "isHalfLetterSent"));
    }

    @Test
    public void gameReportingReceivesEachEvent() throws Exception {
        EchoesActivity a = game();
        call(a, "logMainMenuShown");
        call(a, "logRateMainMenuCanceled");
        call(a, "logOptionsShown");
        call(a, "logPurchaseSuccessful");
        // call picks the method by name and argument count, so both forms of logPurchaseSuccessful
        // are reached.
        call(a, "logPurchaseSuccessful", "unlock");
        call(a, "logPurchaseMainMenuShown");
        call(a, "logPurchasePayWallShown", "wall");
        call(a, "logLevelStart", "1");
        call(a, "logLevelFinished", "1");
        call(a, "logMiniGameStart", "2");
        call(a, "logMinigameSkipped", "2");
        call(a, "logMiniGameFinished", "3");
        call(a, "logAchievementEarned", "4");
        call(a, "logTellAFriendTapped");
        call(a, "logIAPButtonTapped", 5);
        call(a, "logGameCompleted");
        // The whole log is compared in order, so each method must log exactly once with its
        // argument; logMinigameSkipped logs as logMiniGameSkipped.
        assertEquals(Arrays.asList("logMainMenuShown", "logRateMainMenuCanceled", "logOptionsShown",
                "logPurchaseSuccessful", "logPurchaseSuccessful unlock", "logPurchaseMainMenuShown",
                "logPurchasePayWallShown wall", "logLevelStart 1", "logLevelFinished 1", "logMiniGameStart 2",
                "logMiniGameSkipped 2", "logMiniGameFinished 3", "logAchievementEarned 4", "logTellAFriendTapped",
                "logIAPButtonTapped 5", "logGameCompleted"), logs("bfgGameReporting"));
    }
}
