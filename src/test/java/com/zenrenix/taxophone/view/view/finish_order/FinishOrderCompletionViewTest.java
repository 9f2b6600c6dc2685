/*
 * Builds the completion view in a bare activity and drives its rating bar and tip input directly.
 * It then checks what the view derives from them: the rounded rating with its comment text, and
 * whether the send button is enabled. The tip test writes a requirement into the award view by
 * reflection and turns on the shared payment singleton, turning it off again afterwards.
 */
package com.zenrenix.taxophone.view.view.finish_order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.view.view.order_finish.AwardView;
import com.zenrenix.taxophone.view.view.special_transport_attrs.AccelerationAttrNumber;

import appstate.PaymentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The finish-order screen's completion view (the bill, rating and feedback).
 */
@RunWith(RobolectricTestRunner.class)
public class FinishOrderCompletionViewTest {

    /** Without favourites or a black list, a part star counts as a whole one and is thanked for. */
    @Test
    public void aRatingIsRoundedUpToWholeStars() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FinishOrderCompletionView view = new FinishOrderCompletionView(activity);
        activity.setContentView(view);
        // Lets the view's posted setup run before its children are looked up and changed.
        ShadowLooper.idleMainLooper();

        RatingBar ratingBar = view.findViewById(R.id.finish_order_rating);
        // Half a star is chosen so the rounding is visible: 2.5 must come back as 3, and the
        // comment must then be the positive text.
        ratingBar.setRating(2.5f);
        ShadowLooper.idleMainLooper();

        assertEquals(3f, ratingBar.getRating(), 0f);
        TextView ratingComment = view.findViewById(R.id.finish_order_rating_comment);
        assertEquals(activity.getString(R.string.drivers_rating_positive_text), ratingComment.getText().toString());
    }

    /**
     * A tip typed for an order whose tips requirement came without a value (Google Pay ready, so a way
     * to pay is there): the input takes it and the send button stays off.
     */
    @Test
    public void aTipTypedForATipsRequirementWithoutAValueLeavesTheSendOff() {
        // PaymentManager is a singleton, so the ready flag would stay set for later tests unless
        // the finally block turns it off again.
        PaymentManager.getInstance().setReadyToPay(true);
        try {
            AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
            FinishOrderCompletionView view = new FinishOrderCompletionView(activity);
            activity.setContentView(view);
            ShadowLooper.idleMainLooper();
            AwardView award = view.findViewById(R.id.finish_order_award_view);
            // The requirement has an id and an index but no value, which is the case under test;
            // it is written straight into the award view's private field.
            ReflectionHelpers.setField(award, "requirement", new Gson().fromJson("{\"id\":5,\"index\":0}", Requirement.class));
            view.openAwardInput();
            ShadowLooper.idleMainLooper();

            EditText amount = ((AccelerationAttrNumber) award.findViewById(R.id.award_view_award)).getEditText();
            // Typing 50 goes through the number attribute's inner EditText, the same field a user
            // types into.
            amount.setText("50");
            ShadowLooper.idleMainLooper();

            assertFalse(view.findViewById(R.id.finish_order_comment_and_button).isEnabled());
        } finally {
            PaymentManager.getInstance().setReadyToPay(false);
        }
    }
}
