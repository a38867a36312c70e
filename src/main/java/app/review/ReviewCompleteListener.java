/*
 * Passes the outcome of a Play review request back to FeedbackManager: it keeps the manager and
 * activity that made the request and, when the task completes, hands them with the task to
 * onReviewTaskComplete.
 */
package app.review;

import android.app.Activity;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;

public final class ReviewCompleteListener implements OnCompleteListener{
    public final ReviewManager manager;
    public final Activity activity;

    public ReviewCompleteListener(final ReviewManager manager, final Activity activity) {
        this.manager = manager;
        this.activity = activity;
    }

    @Override
    public void onComplete(final Task task) {
        FeedbackManager.onReviewTaskComplete(manager, activity, task);
    }
}
