/*
 * Static setters write a presenter and a view straight into the activity's fields; each call
 * overwrites the field, so a second call replaces the first.
 */
package ui.feedbacks.screen;

import com.zenrenix.taxophone.ui.feedbacks.FeedbacksActivity;

/**
 * Sets the injected fields of FeedbacksActivity; the screen graph calls one setter a field.
 */
public abstract class FeedbacksActivityBinder {

    public static void setPresenter(FeedbacksActivity instance, FeedbacksPresenter presenter) {
        instance.presenter = presenter;
    }

    public static void setView(FeedbacksActivity instance, FeedbackLinksView view) {
        instance.view = view;
    }
}
