/*
 * Counts app launches in the "FeedbackManager" shared preferences and, when a threshold is
 * reached, requests an in-app review flow from Play. recordLaunchAndPrompt does the counting and,
 * when a prompt is due, requests ReviewInfo asynchronously. ReviewCompleteListener passes the
 * finished task to onReviewTaskComplete, which starts the flow only if the request succeeded. A
 * threshold that was never set reads as 0, so the first recorded launch prompts. markRated ends
 * all later counting and prompts.
 */
package app.review;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;

public abstract class FeedbackManager {
    public static void onReviewTaskComplete(ReviewManager theManager, Activity theActivity, Task theReviewInfo) {
        launchReviewFlow(theManager, theActivity, theReviewInfo);
    }

    public static boolean hasRated(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences("FeedbackManager", 0);
        return prefs.getBoolean("rated2", false);
    }

    public static void setLaunchThresholds(final Context context, final int launches, final int intervals) {
        SharedPreferences prefs = context.getSharedPreferences("FeedbackManager", 0);
        SharedPreferences.Editor e = prefs.edit();
        e.putInt("launchesUntilFirstPrompt", launches).putInt("launchesUntilPrompt", intervals).apply();
    }

    private static void launchReviewFlow(ReviewManager theManager, Activity theActivity, Task theReviewInfo) {
        // A failed request is dropped and no flow is shown.
        if (theReviewInfo.isSuccessful()) {
            theManager.launchReviewFlow(theActivity, (ReviewInfo)theReviewInfo.getResult());
        }
    }

    /**
     * With thresholds 5 and 10, the fifth launch prompts and ends the first phase; after that,
     * every tenth launch prompts again.
     */
    public static void recordLaunchAndPrompt(final Activity activity) {
        if (hasRated(activity)) {
            return;
        }
        boolean shouldPrompt = false;
        SharedPreferences prefs = activity.getSharedPreferences("FeedbackManager", 0);
        SharedPreferences.Editor e = prefs.edit();
        int launches = prefs.getInt("launches", 0);
        launches++;
        boolean firstLaunch = prefs.getBoolean("firstLaunch", true);
        if(firstLaunch) {
            int launchesUntilFirstPrompt = prefs.getInt("launchesUntilFirstPrompt", 0);
            if(launches >= launchesUntilFirstPrompt) {
                launches = 0;
                e.putBoolean("firstLaunch", false);
                shouldPrompt = true;
            }
        } else {
            int launchesUntilPrompt = prefs.getInt("launchesUntilPrompt", 0);
            if(launches >= launchesUntilPrompt) {
                launches = 0;
                shouldPrompt = true;
            }
        }
        // The launch counter restarts whenever a prompt is due
        e.putInt("launches", launches);
        e.apply();
        if(shouldPrompt) {
            ReviewManager theManager = ReviewManagerFactory.create(activity);
            theManager.requestReviewFlow().addOnCompleteListener(new ReviewCompleteListener(theManager, activity));
        }
    }

    public static void markRated(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences("FeedbackManager", 0);
        prefs.edit().putBoolean("rated2", true).apply();
    }
}
