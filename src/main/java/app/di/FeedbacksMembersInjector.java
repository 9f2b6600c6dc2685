/*
 * Contract for filling a FeedbacksActivity's dependencies through one injectMembers call.
 */
package app.di;

import com.zenrenix.taxophone.ui.feedbacks.FeedbacksActivity;

public interface FeedbacksMembersInjector {
  void injectMembers(FeedbacksActivity instance);
}
