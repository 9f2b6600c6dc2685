package com.zenrenix.taxophone.view.view.finish_order;

import static org.junit.Assert.assertEquals;

import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrenix.taxophone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The finish-order screen's completion view (the bill, rating and feedback of job 7).
 */
@RunWith(RobolectricTestRunner.class)
public class FinishOrderCompletionViewTest {

    /** Without favourites or a black list, a part star counts as a whole one and is thanked for. */
    @Test
    public void aRatingIsRoundedUpToWholeStars() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FinishOrderCompletionView view = new FinishOrderCompletionView(activity);
        activity.setContentView(view);
        ShadowLooper.idleMainLooper();

        RatingBar ratingBar = view.findViewById(R.id.finish_order_rating);
        ratingBar.setRating(2.5f);
        ShadowLooper.idleMainLooper();

        assertEquals(3f, ratingBar.getRating(), 0f);
        TextView ratingComment = view.findViewById(R.id.finish_order_rating_comment);
        assertEquals(activity.getString(R.string.drivers_rating_positive_text), ratingComment.getText().toString());
    }
}
